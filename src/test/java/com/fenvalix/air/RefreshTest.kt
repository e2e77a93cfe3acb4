/*
 * Robolectric tests of refreshing PlaceActivity against the local feed server. refresh() puts the
 * device at a location, launches the activity, calls onRefresh and runs the main looper until the
 * spinner stops. The tests then check the station shown, its level text and colour, the pollutant
 * rows, a pollutant's ranges dialog and the stored current place.
 */
package com.fenvalix.air

import android.content.Intent
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fenvalix.air.context.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RefreshTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own server on a free port,
     * stopped with no delay in stopFeed.
     */
    private val feed = Device.startFeed()

    @After
    fun stopFeed() = feed.stop(0)

    private fun refresh(lat: Double, lon: Double): PlaceActivity {
        Device.locate(lat, lon)
        val activity = Robolectric.buildActivity(PlaceActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        activity.onRefresh()
        val spinner = activity.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        Device.idleUntil { !spinner.isRefreshing }
        return activity
    }

    @Test
    fun refreshShowsNearestStation() {
        val activity = refresh(48.16, 17.12)

        assertEquals("Bratislava, Trnavské mýto", activity.findViewById<TextView>(R.id.place).text.toString())
        val level = activity.findViewById<TextView>(R.id.index_w)
        assertEquals("Moderate", level.text.toString())
        assertEquals(ContextCompat.getColor(activity, R.color.i3), level.currentTextColor)
        val rows = activity.findViewById<ViewGroup>(R.id.pollutants_placeholder)
        val names = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.pollutant).text.toString() }
        assertEquals(listOf("PM2.5", "PM10", "NO2", "SO2", "O3"), names)
        assertEquals("Bratislava, Trnavské mýto", Settings(activity).placeCurrent?.name)
    }

    @Test
    fun tappingPollutantShowsItsLevelAndRanges() {
        val activity = refresh(48.16, 17.12)
        // Row 0 is PM2.5, the first of the rows checked in refreshShowsNearestStation.
        activity.findViewById<ViewGroup>(R.id.pollutants_placeholder).getChildAt(0).performClick()

        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("PM2.5 - Moderate", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        val ranges = dialog.findViewById<ListView>(R.id.items).adapter
        // Six ranges, each upper bound being the next lower bound, with the last one open-ended.
        assertEquals(listOf("0 - 25", "25 - 50", "50 - 125", "125 - 200", "200 - 300", "300 - ∞"),
            (0 until ranges.count).map { ranges.getItem(it) })
    }

    @Test
    fun refreshFarFromEveryStationClearsPlace() {
        val activity = refresh(48.16, 17.12)
        // The second refresh reuses the same activity, so the test passes only if a refresh with
        // no nearby station clears the place stored by the first one.
        Device.locate(40.0, 10.0)
        activity.onRefresh()
        val spinner = activity.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        Device.idleUntil { !spinner.isRefreshing }

        assertNull(Settings(activity).placeCurrent)
        assertEquals("No data", activity.findViewById<TextView>(R.id.index_w).text.toString())
    }
}
