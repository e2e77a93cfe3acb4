package com.fenvalix.air

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fenvalix.air.context.Settings
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): runs the app in Robolectric as a user opens it, against the feed
 * stand-in at a device location (-Dlat, -Dlon), then saves target/screen.png and prints the
 * texts on the screen. Left out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val feed = Device.startFeed()
        Device.locate(System.getProperty("lat", "48.16").toDouble(), System.getProperty("lon", "17.12").toDouble())
        val launch = Device.app.packageManager.getLaunchIntentForPackage(Device.app.packageName)
        val activity = Robolectric.buildActivity(PlaceActivity::class.java, launch).setup().get()
        val spinner = activity.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        Device.idleUntil { Settings(activity).placeCurrent != null && !spinner.isRefreshing }
        feed.stop(0)

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png. On the screen:")
        printTexts(screen)
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
