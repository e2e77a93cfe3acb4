/*
 * Robolectric tests for the home-screen widget. A custom shadow lets updates addressed to the
 * provider reach its widgets. levelText creates one widget, calls Widget.update, idles the main
 * looper and reads the level TextView from the rendered views. The tests check that view's text
 * and colour for a stored place, and its fallback text when no place is stored.
 */
package com.fenvalix.air.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.os.Looper
import android.widget.RemoteViews
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.fenvalix.air.Device
import com.fenvalix.air.R
import com.fenvalix.air.context.Settings
import com.fenvalix.air.domain.Place
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager

/**
 * Robolectric's app-widget manager updates widgets by id only; like the launcher, this one also
 * updates every widget of a provider.
 */
@Implements(AppWidgetManager::class)
class ShadowProviderWidgetManager : ShadowAppWidgetManager() {
    /**
     * Looks up every widget id bound to the provider and reuses the id-based update, so an update
     * sent to the provider reaches the widget created in levelText.
     */
    @Implementation
    fun updateAppWidget(provider: ComponentName, views: RemoteViews) = updateAppWidget(getAppWidgetIds(provider), views)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowProviderWidgetManager::class])
class WidgetTest {

    private fun levelText(): TextView {
        val manager = shadowOf(AppWidgetManager.getInstance(Device.app))
        // createWidget binds a new widget to the Widget provider with the widget layout and
        // returns its id.
        val id = manager.createWidget(Widget::class.java, R.layout.widget)
        Widget.update(Device.app)
        // Idling runs any update posted to the main looper before the rendered views are read.
        shadowOf(Looper.getMainLooper()).idle()
        return manager.getViewFor(id).findViewById(R.id.statText)
    }

    @Test
    fun widgetShowsLevelOfStoredPlace() {
        // With only NO2 at 150 stored, the widget is expected to show Poor in colour R.color.i4,
        // the pairing this test fixes.
        Settings(Device.app).placeCurrent = Place().apply { setPollutant(Place.Pollutant.NO2, 150) }

        val text = levelText()

        assertEquals("Poor", text.text.toString())
        assertEquals(ContextCompat.getColor(Device.app, R.color.i4), text.currentTextColor)
    }

    @Test
    fun widgetShowsEmptyTextWithoutStoredPlace() {
        // No place is stored in this test, so the level view falls back to R.string.empty.
        assertEquals(Device.app.getString(R.string.empty), levelText().text.toString())
    }
}
