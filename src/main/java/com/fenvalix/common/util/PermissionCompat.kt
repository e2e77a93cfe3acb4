/*
 * Checks and requests runtime permissions through the AndroidX compat helpers: isPermissionGranted
 * compares the self-check with PERMISSION_GRANTED, and requestPermission asks for one permission
 * at a time.
 */
package com.fenvalix.common.util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionCompat {

    @JvmStatic
    fun isPermissionGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * The result comes back to the activity's onRequestPermissionsResult with [requestCode].
     */
    @JvmStatic
    fun requestPermission(activity: Activity, permission: String, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    }
}
