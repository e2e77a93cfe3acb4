/*
 * Finds the place that the feed returns for the device's location and keeps it as the current
 * place. updateCurrentPlace gets a location from LocationService and asks getPlace to fetch and
 * parse the feed entry for those coordinates. It then measures the gap to that place with
 * calculateDistance. Settings.placeCurrent is replaced or cleared, and the widget is refreshed,
 * before any Transition is returned.
 */
package com.fenvalix.air.service

import android.content.Context
import android.util.Log
import com.fenvalix.air.context.Settings
import com.fenvalix.air.domain.Place
import com.fenvalix.air.domain.Transition
import com.fenvalix.air.widget.Widget
import com.fenvalix.common.logging.Logger
import com.fenvalix.common.util.InputStreamUtil
import java.net.URL
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.json.JSONObject
import org.json.JSONTokener

class PlaceService {

    /**
     * Returns a Transition only when the new place is within range, and null otherwise. The
     * previous place is read before Settings is written, so the Transition holds the old value.
     * When no location resolves or getPlace returns null, nothing is stored or refreshed.
     */
    fun updateCurrentPlace(context: Context): Transition? {
        val prevPlace: Place? = Settings(context).placeCurrent
        val location = LocationService(context).resolveLocation()
        Log.i("AIRRIA", "Location found "+location)
        if (location != null) {
            val newPlace = getPlace(context, location.lat, location.lon)
            if (newPlace != null) {
                val distance_m = meterDistanceBetweenPoints(location.lat, location.lon, newPlace.lat, newPlace.lon)

                val distance = calculateDistance(location.lat, location.lon, newPlace.lat, newPlace.lon)
                Log.i("AIRRIA", "Distance "+distance+" "+distance_m)
                // distanceTo measures in metres, so the cut-off is 100 km. A place 30 km away
                // becomes current. A place 150 km away clears the current place and yields null.
                if (distance < 100000f) {
                    Settings(context).placeCurrent = newPlace
                    updateWidget(context)
                    return Transition(prevPlace, newPlace)
                } else {
                    Settings(context).placeCurrent = null
                    updateWidget(context)
                }

            }
        }
        return null
    }

    fun updateWidget(context: Context) {
        Widget.update(context)
    }

    private fun meterDistanceBetweenPoints(lat_a: Double, lng_a: Double, lat_b: Double, lng_b: Double): Double {
        val pk = (180f / Math.PI).toFloat()

        val a1 = lat_a / pk
        val a2 = lng_a / pk
        val b1 = lat_b / pk
        val b2 = lng_b / pk

        val t1: Double = Math.cos(a1) * Math.cos(a2) * Math.cos(b1) * Math.cos(b2)
        val t2: Double = Math.cos(a1) * Math.sin(a2) * Math.cos(b1) * Math.sin(b2)
        val t3: Double = Math.sin(a1) * Math.sin(b1)
        val tt: Double = Math.acos(t1 + t2 + t3)

        return 6366000 * tt
    }

    /**
     * Location serves only as a holder for the two coordinate pairs, and the result is in metres.
     * The "network" provider string is just a label passed to the constructor.
     */
    fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        val locationA = android.location.Location("network")
        locationA.latitude = lat1
        locationA.longitude = lon1
        val locationB = android.location.Location("network")
        locationB.latitude = lat2
        locationB.longitude = lon2
        return locationA.distanceTo(locationB)
    }

    /**
     * Returns null only when opening or reading the stream throws. A body that is not a JSON
     * object, or that lacks "status", throws out of this method instead. A status other than "ok"
     * still returns a Place with none of the parsed fields set.
     */
    fun getPlace(context: Context, lat: Double, lon: Double): Place? {
        var result = Place()
        val content = try {
            val url = URL("${Settings.FEED_URL}/feed/geo:$lat;$lon/?token=${Settings.TOKEN}")
            // the query holds the API token, so only the path is logged
            Log.i("AIRRIA", "AIR Connecing ${url.path}")
            InputStreamUtil.read(url.openStream())
        } catch (e: Exception) {
            Log.e("AIRRIA", "AIR error ", e)
            Logger.logSevere(e)
            return null
        }
        Log.i("AIRRIA", "AIR Result $content")

        val root = JSONTokener(content).nextValue() as JSONObject

        if (root.getString("status") == "ok") {
            val data = root.getJSONObject("data")

            if (data != null) {
                if (data.has("time")) {
                    val timeObj = data.getJSONObject("time")
                    // "v" is taken as epoch seconds and scaled to milliseconds.
                    val ts = timeObj.getString("v").toLong() * 1000
                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = ts
                    // tz is appended to "GMT" to build an offset zone, and subtracting its raw
                    // offset shifts the stamp. With tz "+02:00" the raw offset is 7,200,000 ms, so
                    // two hours are removed. A tz string that is not recognised yields GMT, whose
                    // offset is zero.
                    val tz = TimeZone.getTimeZone("GMT" + timeObj.getString("tz"))
                    calendar.add(Calendar.MILLISECOND, tz.rawOffset * -1)
                    result.ts = calendar.timeInMillis
                    Log.i("AIRRIA", "TS: " + Date(result.ts))
                } else {
                    result.ts = System.currentTimeMillis()
                }
                if (data.has("city")) {
                    val city = data.getJSONObject("city")
                    result.name = city.getString("name")
                    if (city.has("geo")) {
                        // The geo array is read as [latitude, longitude], and these values feed
                        // the distance check in updateCurrentPlace.
                        val geo = city.getJSONArray("geo")
                        result.lat = geo.getDouble(0)
                        result.lon = geo.getDouble(1)
                    }
                    if (city.has("url")) {
                        result.url = city.getString("url")
                    }
                }
                if (data.has("iaqi")) {
                    val iaqi = data.get("iaqi") as JSONObject
                    // Each pollutant is set only when its key exists. getInt truncates a decimal
                    // "v", so 42.7 becomes 42.
                    if (iaqi.has("pm25")) {
                        result.setPollutant(Place.Pollutant.PM25, iaqi.getJSONObject("pm25").getInt("v"))
                    }
                    if (iaqi.has("pm10")) {
                        result.setPollutant(Place.Pollutant.PM10, iaqi.getJSONObject("pm10").getInt("v"))
                    }
                    if (iaqi.has("no2")) {
                        result.setPollutant(Place.Pollutant.NO2, iaqi.getJSONObject("no2").getInt("v"))
                    }
                    if (iaqi.has("so2")) {
                        result.setPollutant(Place.Pollutant.SO2, iaqi.getJSONObject("so2").getInt("v"))
                    }
                    if (iaqi.has("o3")) {
                        result.setPollutant(Place.Pollutant.O3, iaqi.getJSONObject("o3").getInt("v"))
                    }
                }
            }

        }
        Log.i("AIRRIA", "AIR Place ${result.ser()} status ${root.getString("status")}")
        return result
    }
}
