package com.fenvalix.air.util

import android.content.Context
import android.content.res.Resources

object ResourceUtil {

    /**
     * The id of the app's resource of [type] named [name], such as "drawable" and "logo3".
     * Throws Resources.NotFoundException when there is none.
     */
    @JvmStatic
    fun getResourceByName(context: Context, type: String, name: String): Int {
        val id = context.resources.getIdentifier(name, type, context.packageName)
        if (id == 0) throw Resources.NotFoundException("$type/$name")
        return id
    }
}
