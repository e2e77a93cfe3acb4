/*
 * Robolectric tests for the background update job and its scheduling at boot. runJobAfter stores
 * an earlier place with one PM2.5 reading, grants notification permission, sets the device
 * location, starts the job service and waits until it reports finished. Each test then checks
 * either the single worse-air alert and where tapping it leads, or that no alert is posted while
 * the stored place still changes to the fetched station. The last test checks that a boot
 * broadcast leaves one periodic, persisted job only while notifications are enabled.
 */
package com.fenvalix.air.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.fenvalix.air.Device
import com.fenvalix.air.PlaceActivity
import com.fenvalix.air.context.Settings
import com.fenvalix.air.domain.Place
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateJobServiceTest {

    /**
     * JUnit makes a new instance for each test, so each test starts its own feed, and stopFeed
     * stops it afterwards.
     */
    private val feed = Device.startFeed()

    @After
    fun stopFeed() = feed.stop(0)

    /**
     * This is a getter, so each read asks the shadowed NotificationManager again instead of
     * keeping the list from construction.
     */
    private val notifications get() = shadowOf(Device.app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Stores a place with [pm25], then runs the job at the Bratislava station (level 3). */
    private fun runJobAfter(pm25: Int) {
        Settings(Device.app).placeCurrent = Place().apply { setPollutant(Place.Pollutant.PM25, pm25) }
        // POST_NOTIFICATIONS is a runtime permission from Android 13, so it is granted before the
        // job could post.
        shadowOf(Device.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Device.locate(48.16, 17.12)
        val job = Robolectric.setupService(UpdateJobService::class.java)
        // A true result from onStartJob means the work goes on asynchronously, so the next line
        // waits for jobFinished.
        assertTrue(job.onStartJob(null))
        Device.idleUntil { shadowOf(job).isJobFinished }
    }

    @Test
    fun jobAlertsWhenAirGetsWorse() {
        // A PM2.5 of 10 is below the station's level 3, so the job sees worse air and posts
        // exactly one alert.
        runJobAfter(10)

        val alert = notifications.single()
        assertEquals("The air got worse, level 3 - Moderate", alert.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Bratislava, Trnavské mýto", alert.extras.getString(Notification.EXTRA_TEXT))
        // savedIntent is the Intent inside the notification's PendingIntent, which shows what a
        // tap opens.
        val tap = shadowOf(alert.contentIntent).savedIntent
        assertEquals(PlaceActivity::class.java.name, tap.component?.className)
        assertTrue(tap.hasExtra("refresh"))
    }

    @Test
    fun jobDoesNotAlertWhenAirIsNotWorse() {
        // With 200 stored, the air is not worse and no alert is posted, yet the stored place is
        // still replaced by the fetched station.
        runJobAfter(200)

        assertEquals(0, notifications.size)
        assertEquals("Bratislava, Trnavské mýto", Settings(Device.app).placeCurrent?.name)
    }

    @Test
    fun bootSchedulesJobOnlyWhileNotificationsAreOn() {
        Device.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Broadcast receivers run on the main looper, so idling delivers the boot broadcast before
        // the jobs are read.
        shadowOf(Looper.getMainLooper()).idle()
        val job = Device.jobs().single()
        assertEquals(1, job.id)
        assertTrue(job.isPeriodic && job.isPersisted)

        // The job scheduled above is gone after the second boot, so the receiver cancels as well
        // as schedules.
        Settings(Device.app).setNotifications(false)
        Device.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, Device.jobs().size)
    }
}
