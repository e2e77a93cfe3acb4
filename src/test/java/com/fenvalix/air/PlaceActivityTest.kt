/*
 * Launches PlaceActivity with a launcher intent and no place stored, then checks the empty screen:
 * the toolbar is shown, index_w reads "No data", the place view holds no_data_summary, and the
 * menu holds four items in a fixed order.
 */
package com.fenvalix.air

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaceActivityTest {

    @Test
    fun opensWithNoDataWithoutStoredPlace() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.fenvalix.air")
        val activity = Robolectric.buildActivity(PlaceActivity::class.java, launch).setup().get()

        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertTrue(toolbar.isShown)
        assertEquals("No data", activity.findViewById<TextView>(R.id.index_w).text.toString())
        assertEquals(activity.getString(R.string.no_data_summary), activity.findViewById<TextView>(R.id.place).text.toString())
        val menu = toolbar.menu
        // Ids are compared by menu position, so reordering, removing or adding an item fails the
        // test.
        assertEquals(listOf(R.id.notifications, R.id.rate, R.id.feedback, R.id.donate), (0 until menu.size()).map { menu.getItem(it).itemId })
    }
}
