/*
 * Keeps the app's persistent state in the default SharedPreferences. This covers the notification
 * switch, the "never ask" flags for location and background location, the last location, the
 * timestamps that throttle location updates, and the current place as a serialized string. Nothing
 * is cached in an instance, so every getter reads the preferences anew, and a Settings made from
 * any Context sees the latest written value. Writes go through the androidx edit extension, which
 * applies changes in memory at once and writes them to disk in the background.
 */
package com.fenvalix.air.context

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.core.content.edit
import com.fenvalix.air.domain.Place
import com.fenvalix.air.service.LocationService.Location
import com.fenvalix.common.logging.Logger

class Settings(private val context: Context) {

    companion object {
        var TOKEN = "YOUR_API_TOKEN"

        /**
         * Base address of the air-quality feed.
         */
        var FEED_URL = "https://api.waqi.info"

        /**
         * These keys name the stored entries; renaming one leaves values saved under the old name
         * unread.
         */
        var KEY_LOCATION_LAT = "loc_lat"
        var KEY_LOCATION_LON = "loc_lon"
        var KEY_INSTALL_TIME = "install"
        var KEY_SERVICE_ENABLED = "service"
        var KEY_FIRST_USE = "first_use"
        var KEY_LOCATION_LAST_TRY = "loc_last_try"
        var KEY_LOCATION_LAST_UPDATE = "loc_update_ts"
        var KEY_PLACE_CURRENT = "place_current"
        var KEY_NOTIFICATION = "notification"

        /**
         * Compared in milliseconds against the time since the last successful location update.
         */
        val LOCATION_TIMEOUT: Long = 40 * 1000 * 60 * 2 // 80 minutes

        /**
         * Compared against the time since the last failed attempt, which setLocationUpdateFailed
         * records.
         */
        val LOCATION_RETRY_TIMEOUT: Long = 15 * 1000 * 60 // 15 minutes

    }

    /**
     * Unlike the companion keys, these are per-instance values, though every instance holds the
     * same strings.
     */
    internal val KEY_BACKGROUND_LOCATION_NEVER = "background_location_never"

    internal val KEY_LOCATION_NEVER = "location_never"

    /**
     * Both "never" flags default to false and can only be set, never cleared, through this class.
     */
    val isBackgroundLocationNever: Boolean get() =  getPrefBoolean(KEY_BACKGROUND_LOCATION_NEVER, false)

    val isLocationNever: Boolean get() =  getPrefBoolean(KEY_LOCATION_NEVER, false)

    fun setBackgroundLocationNever() =  save(KEY_BACKGROUND_LOCATION_NEVER, true)

    fun setLocationNever() =  save(KEY_LOCATION_NEVER, true)


    /**
     * Defaults to false until setServiceEnabled stores a value.
     */
    fun isServiceEnabled() : Boolean = getPrefBoolean(KEY_SERVICE_ENABLED, false)

    fun setServiceEnabled(isEnabled: Boolean) = save(KEY_SERVICE_ENABLED, isEnabled)

    /**
     * Reading this has a side effect. The first call finds no entry, writes "used" and returns
     * true; every later call returns false, so only one caller ever sees first use.
     */
    fun isFirstUse() : Boolean {
        val firstUse = getDefaultSharedPreferences(context).getString(KEY_FIRST_USE, null) == null
        if (firstUse) setFirstUseDone()
        return firstUse
    }

    /**
     * Defaults to true, so notifications count as on until they are switched off.
     */
    val isNotifications: Boolean get() {
        return getDefaultSharedPreferences(context).getBoolean(KEY_NOTIFICATION, true)
    }

    fun setNotifications(isOn: Boolean) {
        save(KEY_NOTIFICATION, isOn)
    }

    /**
     * The place is rebuilt from its serialized string on each read, so callers get a new object
     * each time, and changes to it are not stored until it is assigned back.
     */
    var placeCurrent: Place? get() {
        val ser = getPrefString(KEY_PLACE_CURRENT, null) ?: return null
        return Place(ser)
    }
    set(place) {
        // Storing a null string removes the key, so the getter returns null again afterwards.
        if (place == null) save(KEY_PLACE_CURRENT, null)
        else save(KEY_PLACE_CURRENT, place.ser())
    }

    /**
     * A value of -1 means no update has happened yet and forces one. Otherwise an update is due
     * once more than 80 minutes have passed; 30 minutes after the last one, 1,800,000 ms is below
     * 4,800,000 ms and the result is false.
     */
    fun isTimeToUpdateLocation(): Boolean {
        val lastTimestamp = getDefaultSharedPreferences(context).getLong(KEY_LOCATION_LAST_UPDATE, -1)
        if (lastTimestamp == -1L) return true
        return System.currentTimeMillis() - lastTimestamp > LOCATION_TIMEOUT
    }

    /**
     * Same rule with the 15-minute window, keyed on the last failed attempt; 20 minutes after a
     * failure, 1,200,000 ms exceeds 900,000 ms and a retry is due.
     */
    fun isTimeToRetryUpdateLocation(): Boolean {
        val lastTimestamp = getDefaultSharedPreferences(context).getLong(KEY_LOCATION_LAST_TRY, -1)
        if (lastTimestamp == -1L) return true
        return System.currentTimeMillis() - lastTimestamp > LOCATION_RETRY_TIMEOUT
    }

    /**
     * Returns -1f when no latitude was stored.
     */
    fun getLocationLat(): Float {
        return getDefaultSharedPreferences(context).getFloat(KEY_LOCATION_LAT, -1f)
    }

    fun getLocationLon(): Float {
        return getDefaultSharedPreferences(context).getFloat(KEY_LOCATION_LON, -1f);
    }

    /**
     * Absence is decided by the latitude sentinel alone; the longitude is read but not checked.
     * The values come back as doubles widened from stored floats, so precision beyond float is
     * lost.
     */
    fun getLocation(): Location? {
        val lat = getLocationLat()
        val lon = getLocationLon()
        if (lat == -1f) return null

        return Location(lat.toDouble(), lon.toDouble())

    }

    /**
     * A null location leaves the stored one unchanged. Both coordinates are written in one edit
     * and narrowed to float.
     */
    fun setLocation(location: Location?) {
        if (location != null) {
            getDefaultSharedPreferences(context).edit {
                putFloat(KEY_LOCATION_LAT, location.lat.toFloat())
                putFloat(KEY_LOCATION_LON, location.lon.toFloat())
            }
        }
    }



    /**
     * Any non-null string marks first use as done, since isFirstUse checks only for presence.
     */
    fun setFirstUseDone() {
        getDefaultSharedPreferences(context).edit {
            putString(KEY_FIRST_USE, "used")
        }
    }

    /**
     * Stores the current time, which isTimeToUpdateLocation measures against.
     */
    fun setLocationUpdated() {
        getDefaultSharedPreferences(context).edit {
            putLong(KEY_LOCATION_LAST_UPDATE, System.currentTimeMillis())
        }
    }

    /**
     * Stores the current time, which isTimeToRetryUpdateLocation measures against.
     */
    fun setLocationUpdateFailed() {
        getDefaultSharedPreferences(context).edit {
            putLong(KEY_LOCATION_LAST_TRY, System.currentTimeMillis())
        }
    }





    private fun save(key: String, value: Int) {
        getDefaultSharedPreferences(context).edit { putInt(key, value) }
    }

    private fun save(key: String, value: Long) {
        getDefaultSharedPreferences(context).edit { putLong(key, value) }
    }

    private fun save(key: String, value: String?) {
        getDefaultSharedPreferences(context).edit { putString(key, value) }
    }

    private fun save(key: String, value: Boolean) {
        getDefaultSharedPreferences(context).edit { putBoolean(key, value) }
    }

    private fun getDefaultSharedPreferences(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    private fun getPrefBoolean(key: String, defValue: Boolean): Boolean {
        return getDefaultSharedPreferences(context).getBoolean(key, defValue)
    }

    private fun getPrefInt(key: String, defValue: Int): Int {
        val value = getDefaultSharedPreferences(context).getString(key, "" + defValue)!!

        try {
            return Integer.parseInt(value)
        } catch (e: NumberFormatException) {
            Logger.logSevere("Cannot convert property $key to number, value: $value")
        }

        return defValue
    }

    private fun getPrefLong(key: String, defValue: Long): Long {
        return getDefaultSharedPreferences(context).getLong(key, defValue)
    }

    private fun getPrefStringLong(key: String, defValue: Long): Long {
        val value = getDefaultSharedPreferences(context).getString(key, "" + defValue)!!
        try {
            return java.lang.Long.parseLong(value)
        } catch (e: NumberFormatException) {
            Logger.logSevere("Cannot convert property $key to number, value: $value")
        }

        return defValue
    }


    private fun getPrefFloat(key: String, defValue: Float): Float {
        val value = getDefaultSharedPreferences(context).getString(key, "" + defValue)!!
        try {
            return java.lang.Float.parseFloat(value)
        } catch (e: NumberFormatException) {
            Logger.logSevere("Cannot convert property $key to number, value: $value")
        }

        return defValue
    }

    private fun getPrefDouble(key: String, defValue: Double): Double {
        val value = getDefaultSharedPreferences(context).getString(key, "" + defValue)!!
        try {
            return java.lang.Double.parseDouble(value)
        } catch (e: NumberFormatException) {
            Logger.logSevere("Cannot convert property $key to number, value: $value")
        }

        return defValue
    }

    private fun getPrefString(key: String, defValue: String?): String? {
        return getDefaultSharedPreferences(context).getString(key, defValue)
    }

    private fun saveList(key: String, list: List<String>?, safeDelimiter: String) {
        if (list == null || list.size == 0) {
            save(key, null)
        } else {
            val builder = StringBuilder()

            val it = list.iterator()
            while (it.hasNext()) {
                builder.append(it.next())
                if (it.hasNext()) {
                    builder.append(safeDelimiter)
                }
            }

            Logger.logDebug("Saving list $builder")

            save(key, builder.toString())
        }
    }

    private fun loadList(key: String, safeDelimiter: String): List<String> {
        val result = ArrayList<String>()
        val defValue = getPrefString(key, null) ?: return result

        // the delimiter is treated as a regular expression
        val parts = defValue.split(safeDelimiter.toRegex())
        val resultList : List<String> = parts.dropLastWhile { it.isEmpty() }

        val array: Array<String?> = resultList.toTypedArray()
        for (s in array) {
            if (s != null && s.length > 0) result.add(s)
        }

        Logger.logDebug("Loading list $result")

        return result
    }

    /**
     * A read-only SharedPreferences backed by a fixed map given at construction. getAll hands back
     * that same map, and listener registration does nothing.
     */
    class MockSharedPreferences(mockPrefmap: Map<String, Any?>) : SharedPreferences {

        private val mockPrefmap: Map<String, Any?>

        init {
            this.mockPrefmap = mockPrefmap
        }

        override fun getAll(): Map<String, *> {
            return mockPrefmap
        }

        override fun getString(key: String, defValue: String?): String? {
            val value = mockPrefmap[key]
            // The typed getters return the default only when the key is missing or maps to null.
            // Otherwise they cast, so a value of another type, such as an Int read through
            // getLong, throws ClassCastException.
            return if (value == null) defValue else value as String?
        }

        override fun getStringSet(key: String, defValues: Set<String>?): Set<String>? {
            throw IllegalArgumentException("Not inplemented")
        }

        override fun getInt(key: String, defValue: Int): Int {
            val value = mockPrefmap[key]
            return if (value == null) defValue else value as Int
        }

        override fun getLong(key: String, defValue: Long): Long {
            val value = mockPrefmap[key]
            return if (value == null) defValue else value as Long
        }

        override fun getFloat(key: String, defValue: Float): Float {
            val value = mockPrefmap[key]
            return if (value == null) defValue else value as Float
        }

        override fun getBoolean(key: String, defValue: Boolean): Boolean {
            val value = mockPrefmap[key]
            return if (value == null) defValue else value as Boolean
        }

        /**
         * Reports a key mapped to null as present, although the getters treat it as missing.
         */
        override fun contains(key: String): Boolean {
            return mockPrefmap.containsKey(key)
        }

        override fun edit(): SharedPreferences.Editor? {
            return null
        }

        override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {

        }

        override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        }
    }
}
