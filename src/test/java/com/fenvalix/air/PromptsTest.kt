/*
 * Robolectric tests of the dialogs PlaceActivity opens when launched and of its notifications menu
 * item. Each test launches the activity, reads the latest dialog through ShadowDialog and taps its
 * buttons. It then compares the count of shown dialogs before and after another resume to prove
 * that no dialog came back.
 */
package com.fenvalix.air

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.fenvalix.air.context.Settings
import com.fenvalix.air.service.PREF_INSTALL_TIME
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PromptsTest {

    private fun launch(): ActivityController<PlaceActivity> =
        Robolectric.buildActivity(PlaceActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()

    /**
     * Running pause then resume repeats the resume step, so a test can see whether it opens
     * another dialog.
     */
    private fun ActivityController<PlaceActivity>.resumeAgain() = pause().resume()

    private fun latest(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** Taps a button of the latest dialog; the dialog calls its listener through the main looper. */
    private fun tap(button: Int) {
        latest().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A dialog without an alertTitle view gives null instead of throwing.
     */
    private fun Dialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    private fun Dialog.ratingText() = findViewById<TextView>(R.id.rating_text)?.text?.toString()

    @Test
    fun locationNeverStopsTheLocationDialog() {
        val activity = launch()
        assertEquals("Location", latest().title())

        tap(AlertDialog.BUTTON_NEUTRAL)
        val shown = ShadowDialog.getShownDialogs().size
        activity.resumeAgain()

        assertTrue(Settings(Device.app).isLocationNever)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun notificationsItemTogglesSettingAndJob() {
        val toolbar = launch().get().findViewById<Toolbar>(R.id.toolbar)
        val item = toolbar.menu.findItem(R.id.notifications)
        assertTrue(item.isChecked)

        // Each call acts as a tap: the first turns notifications off with no pending job left, the
        // second turns them on with exactly one job, id 1.
        toolbar.menu.performIdentifierAction(R.id.notifications, 0)
        assertFalse(Settings(Device.app).isNotifications)
        assertEquals(0, Device.jobs().size)

        toolbar.menu.performIdentifierAction(R.id.notifications, 0)
        assertTrue(Settings(Device.app).isNotifications)
        assertEquals(1, Device.jobs().single().id)
    }

    private fun installedDaysAgo(days: Long) {
        // Setting location to never keeps the location dialog from coming before the rating
        // dialog, as the first test shows it stays away once set; commit stores the install time
        // before launch reads it.
        Settings(Device.app).setLocationNever()
        PreferenceManager.getDefaultSharedPreferences(Device.app).edit()
            .putLong(PREF_INSTALL_TIME, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)).commit()
    }

    @Test
    fun ratingDialogShowsAfterThreeDaysUntilNever() {
        // Four days is past the three-day wait, so the rating dialog opens; positive moves it to
        // its second text and neutral keeps it from returning.
        installedDaysAgo(4)
        val activity = launch()
        assertEquals(Device.app.getString(R.string.rate_text), latest().ratingText())

        tap(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Device.app.getString(R.string.rate_text_2), latest().ratingText())
        tap(AlertDialog.BUTTON_NEUTRAL)
        val shown = ShadowDialog.getShownDialogs().size
        activity.resumeAgain()

        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun ratingDialogWaitsThreeDays() {
        // One day is inside the wait, so no dialog at all is shown.
        installedDaysAgo(1)
        launch()

        assertEquals(0, ShadowDialog.getShownDialogs().size)
    }
}
