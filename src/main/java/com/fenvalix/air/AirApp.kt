/*
 * Prepares the app process at start. It initializes the shared Logger with the app's log tag and
 * fixed settings. On Android O and later it also registers the alert notification channel at
 * maximum importance, under the id that notifications must name to appear on it.
 */
package com.fenvalix.air

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.NotificationManager.IMPORTANCE_MAX
import android.content.Context
import android.os.Build
import com.fenvalix.common.logging.Logger

const val NOTIFICATION_CHANNEL_ALERT = "channel_alert"

class AirApp  : Application() {

    override fun onCreate() {
        super.onCreate()
        Logger.initialize(this, LOG_TAG, 100, 1)


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            var name = getString(R.string.alerts)
            var channel = NotificationChannel(NOTIFICATION_CHANNEL_ALERT, name, IMPORTANCE_MAX);
            notificationManager.createNotificationChannel(channel)
        }
    }
}
