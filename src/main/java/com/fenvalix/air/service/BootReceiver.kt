/*
 * Schedules UpdateJobService when a broadcast arrives. The intent is ignored, and a null context
 * does nothing.
 */
package com.fenvalix.air.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver  : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        context?.apply {
            UpdateJobService.schedule(this)
        }
    }
}
