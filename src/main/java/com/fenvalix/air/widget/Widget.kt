/*
 * Draws the home-screen widget for the currently saved place. A refresh starts from one of three
 * triggers: this app's own update broadcast, the system update broadcast, or the first widget
 * instance being added. refreshWidget builds three layouts and fills each through updateViews with
 * the place's index text, color, header and icon, then pushes the result to every instance.
 * Settings is read again on each refresh, so the widget shows whatever place is current at that
 * moment.
 */
package com.fenvalix.air.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.SizeF
import android.widget.RemoteViews

import com.fenvalix.air.PlaceActivity
import com.fenvalix.air.R
import com.fenvalix.air.context.Settings
import com.fenvalix.air.domain.Place
import com.fenvalix.air.util.PendingIntentBuilder
import com.fenvalix.common.logging.Logger
import com.fenvalix.common.util.ColorUtil

import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * update() broadcasts this action, and onReceive treats it the same as the system's widget update
 * action.
 */
const val ACTION_WIDGET_UPDATE = "com.fenvalix.air.ACTION_UPDATE_WIDGET"

class Widget : AppWidgetProvider(), CoroutineScope by MainScope() {

    companion object {
        fun update(context: Context) {
            val i = Intent(ACTION_WIDGET_UPDATE)
            // Setting the package limits delivery of the broadcast to receivers inside this app.
            i.setPackage(context.packageName)
            context.sendBroadcast(i)
        }
    }

    /**
     * Returns how many instances of widgetClass are placed, or 0 when the context or its resources
     * are null or the lookup throws; a null widgetClass also ends as 0, because the !! throw is
     * caught and logged.
     */
    fun widgetsInstalled(context: Context?, widgetClass: Class<*>?): Int {
        if (context == null || context.resources == null) {
            return 0
        }
        try {
            val widget = ComponentName(context, widgetClass!!)
            val mgr = AppWidgetManager.getInstance(context)
            return mgr.getAppWidgetIds(widget).size
        } catch (e: Exception) {
            Logger.logSevere(e)
        }

        return 0
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        // nothing to refresh when no widget of this type is installed
        if (widgetsInstalled(context, this.javaClass) == 0) {
            return
        }
        // Other provider broadcasts are left to super, which routes them to callbacks such as
        // onEnabled.
        if (intent.action == ACTION_WIDGET_UPDATE  || intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            refreshWidget(context)
        }

    }

    private fun refreshWidget(context: Context) {
        val thisWidget = ComponentName(context.applicationContext, Widget::class.java)
        val manager = AppWidgetManager.getInstance(context.applicationContext)
        // On Android 12 and later the system picks one of these layouts by the widget's current
        // size, with keys in dp; older versions always get the 80x40 layout.
        val sizeMapView: MutableMap<SizeF, RemoteViews> = HashMap()
        val remoteViewsSmall = RemoteViews(context.packageName, R.layout.widget)
        val remoteViewsMini = RemoteViews(context.packageName, R.layout.widget_small)
        val remoteViewsBig = RemoteViews(context.packageName, R.layout.widget_big)
        sizeMapView[SizeF(80f, 40f)] = remoteViewsSmall
        sizeMapView[SizeF(40f, 40f)] = remoteViewsMini
        sizeMapView[SizeF(180f,180f)] = remoteViewsBig
        val remoteViews = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            RemoteViews(sizeMapView)
        else remoteViewsSmall

        val currentPlace = Settings(context).placeCurrent

        // All three layouts are filled so that whichever one the system shows has data.
        updateViews(context, remoteViewsMini, currentPlace)
        updateViews(context, remoteViewsSmall, currentPlace)
        updateViews(context, remoteViewsBig, currentPlace)

        // This runs after updateViews so that the mini layout's background replaces the header
        // image that updateViews put in the same bg view.
        remoteViewsMini.setImageViewResource(R.id.bg,if (currentPlace != null) currentPlace.getBg(context) else R.drawable.bg_1)

        // Updating by ComponentName applies the same views to every placed instance of this
        // provider.
        manager.updateAppWidget(thisWidget, remoteViews)

    }

    fun updateViews(context: Context, views: RemoteViews, currentPlace: Place?) {
        val intent = Intent(context, PlaceActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The fixed request code with FLAG_UPDATE_CURRENT reuses a single PendingIntent across
        // layouts and refreshes, so tapping any instance opens PlaceActivity.
        val pendingIntent = PendingIntentBuilder(context, 1023, intent, PendingIntent.FLAG_UPDATE_CURRENT).getActivity()
        views.setOnClickPendingIntent(R.id.parent,pendingIntent )

        views.setTextViewText(R.id.statText, context.getString(if (currentPlace != null) currentPlace.getMajorIndexTextRes(context) else R.string.empty))
        views.setTextColor(R.id.statText, if (currentPlace != null) currentPlace.getColor(context) else ColorUtil.getColor(context, R.color.i1))

        // The four secondary text fields show the same major index text as statText.
        try {
            views.setTextViewText(R.id.statTextS1, context.getString(if (currentPlace != null) currentPlace.getMajorIndexTextRes(context) else R.string.empty))
            views.setTextViewText(R.id.statTextS2, context.getString(if (currentPlace != null) currentPlace.getMajorIndexTextRes(context) else R.string.empty))
            views.setTextViewText(R.id.statTextS3, context.getString(if (currentPlace != null) currentPlace.getMajorIndexTextRes(context) else R.string.empty))
            views.setTextViewText(R.id.statTextS4, context.getString(if (currentPlace != null) currentPlace.getMajorIndexTextRes(context) else R.string.empty))
        } catch (e: Exception) {

        }

        // When no place is saved, each field falls back to a built-in default: empty text, the i1
        // color, header_1 and ic_s1_big.
        views.setImageViewResource(R.id.bg, if (currentPlace != null) currentPlace.getHeader(context) else R.drawable.header_1)
        views.setImageViewResource(R.id.stat, if (currentPlace != null) currentPlace.getIconBig(context) else R.drawable.ic_s1_big)

    }

    /**
     * Called when the first instance is added, so the widget gets content without waiting for an
     * update broadcast.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        refreshWidget(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
    }

}
