/*
 * Runs a periodic background job that refreshes the current place's air data, updates the widget
 * and posts an alert when the reported air quality change is positive. The companion's schedule
 * registers the job, and onStartJob does each run: it fetches on the IO dispatcher, then returns
 * to Main for the widget and notification. Every run shares the service's MainScope, so onStopJob
 * cancels only its children while onDestroy cancels the whole scope. Both branches must reach
 * jobFinished, or the system treats the job as still running.
 */
package com.fenvalix.air.service

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.fenvalix.air.NOTIFICATION_CHANNEL_ALERT
import com.fenvalix.air.PlaceActivity
import com.fenvalix.air.R
import com.fenvalix.air.context.Settings
import com.fenvalix.air.util.PendingIntentBuilder
import com.fenvalix.air.widget.Widget
import com.fenvalix.common.util.PermissionCompat
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateJobService : JobService(), CoroutineScope by MainScope() {

    companion object {
        /**
         * 150 minutes is 9,000,000 ms; a new value only takes effect at the next schedule call.
         */
        var UPDATE_MS = TimeUnit.MINUTES.toMillis(150)

        fun schedule(context: Context) {
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // Clearing every job of this app first means repeated calls replace the job instead of
            // adding copies, and with notifications off the job is simply removed.
            jobScheduler.cancelAll()

            val settings = Settings(context)

            if (settings.isNotifications) {
                val jobBuilder = JobInfo.Builder(1, ComponentName(context, UpdateJobService::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(UPDATE_MS)
                    .setPersisted(true)
                jobScheduler.schedule(jobBuilder.build())
                // Periodic jobs run somewhere within their interval, so the logged date is only an
                // estimate.
                Log.i("AIRRIA", "scheduling job in " + Date(System.currentTimeMillis() + UPDATE_MS))
            }
        }
    }

    /**
     * Stretches the drawable over the whole bitmap; ARGB_8888 keeps alpha at 4 bytes per pixel,
     * RGB_565 drops it at 2, so 300x300 costs 360,000 or 180,000 bytes.
     */
    fun drawableToBitmap(res :Resources, drawable_id : Int, widthPixels: Int, heightPixels: Int, is8888 : Boolean) : Bitmap {
        var drawable = res.getDrawable(drawable_id)
        var bitmap = Bitmap.createBitmap(widthPixels, heightPixels, if (is8888) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
        var canvas = Canvas(bitmap)

        drawable.setBounds(0, 0, widthPixels, heightPixels)
        drawable.draw(canvas)
        return bitmap
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        var context = applicationContext
        Log.i("AIRRIA", "onStartJob")
        launch {
            // Any exception becomes null, so a failed update takes the same path as no transition.
            var transition = withContext(Dispatchers.IO) {
                try {
                    PlaceService().updateCurrentPlace(this@UpdateJobService)
                } catch (e: Exception) {
                    Log.e("AIRRIA", "Error $e")
                    null
                }
            }
            withContext(Dispatchers.Main) {
                Log.i("AIRRIA", "job transition ${transition?.airQualityChange}")
                if (transition != null) {
                    Widget.update(context)
                    // Settings are read again here, so turning notifications off after scheduling
                    // still suppresses the alert.
                    if (transition.airQualityChange > 0 && Settings(this@UpdateJobService).isNotifications) {
                        var place = Settings(this@UpdateJobService).placeCurrent
                        if (place != null) {
                            // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                            // refreshes its extras.
                            val pendingIntent = PendingIntentBuilder(this@UpdateJobService, 1,
                                Intent(this@UpdateJobService, PlaceActivity::class.java).apply {
                                    putExtra("refresh", true)
                                }, PendingIntent.FLAG_UPDATE_CURRENT).activity
                            var builder = NotificationCompat.Builder(this@UpdateJobService, NOTIFICATION_CHANNEL_ALERT)
                                .setSmallIcon(place.getIconC(this@UpdateJobService))
                                .setLargeIcon(drawableToBitmap(context.resources, place.getIconBig(context), 300, 300, true))
                                .setChannelId(NOTIFICATION_CHANNEL_ALERT)
                                .setColor(place.getColor(this@UpdateJobService))
                                .setContentIntent(pendingIntent)
                                .setShowWhen(true)
                                .setAutoCancel(true)
                                .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
                                .setColorized(true)
                                .setColor(place.getColor(context))
                                .setStyle(NotificationCompat.BigPictureStyle())
                                .setContentText(place.name)
                                .setContentTitle(
                                    getString(R.string.alert_message) + ", " + this@UpdateJobService.getString(R.string.level, place.getMajorIndex(this@UpdateJobService)) + " - " +
                                    getString(place.getMajorIndexTextRes(this@UpdateJobService)))
                            // POST_NOTIFICATIONS is a runtime permission only from Android 13;
                            // without it the alert is skipped but still logged.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || PermissionCompat.isPermissionGranted(context, Manifest.permission.POST_NOTIFICATIONS)) {
                                val notificationManager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                                // Notification id 1 makes each new alert replace the previous one.
                                notificationManager.notify(1, builder.build())
                            }
                            Log.i("AIRRIA", "notification " + getString(R.string.alert_message) + place.getMajorText(this@UpdateJobService) + transition.airQualityChange)
                        }
                    }
                    // False asks for no backoff retry; the periodic job still runs at its next
                    // interval.
                    jobFinished(params, false)
                } else {
                    jobFinished(params, false)
                }
            }
        }
        // True tells the system the work continues in the coroutine until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // Only the running update is cancelled, leaving the scope usable; returning true asks the
        // system to reschedule the stopped job.
        coroutineContext.cancelChildren()
        return true
    }

    override fun onDestroy() {
        // Cancels the whole scope so no coroutine outlives the service.
        cancel()
        super.onDestroy()
    }
}
