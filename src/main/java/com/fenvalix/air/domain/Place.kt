/*
 * Models one place's air readings for six pollutants, grades each reading into a level by that
 * pollutant's thresholds, and turns the worst level into UI resources. ser() writes a place as one
 * delimited string and the String constructor reads it back, so both must keep the same field
 * order. getSortedPollutions() picks the main pollution: the highest level, ties going to the
 * earlier enum constant. Every colour, icon, background, header and text getter takes its resource
 * from that entry's level.
 */
package com.fenvalix.air.domain

import android.content.Context
import android.util.Log
import androidx.core.content.ContextCompat
import com.fenvalix.air.R
import com.fenvalix.common.util.RandUtil

/**
 * These lookup tables all have seven entries, indexed by the level from Pollutant.getIndex. Place
 * reads them with the main pollution's level, which is at least 1 for any present value, so those
 * lookups never choose slot 0.
 */
val INDEX_COLORS = intArrayOf(R.color.primary, R.color.i1, R.color.i2, R.color.i3, R.color.i4, R.color.i5, R.color.i6)

val INDEX_BG = intArrayOf(R.drawable.bg_1, R.drawable.bg_1, R.drawable.bg_2, R.drawable.bg_3, R.drawable.bg_4, R.drawable.bg_5, R.drawable.bg_6)

val INDEX_IC = intArrayOf(R.drawable.ic_n1, R.drawable.ic_n1, R.drawable.ic_n2, R.drawable.ic_n3, R.drawable.ic_n4, R.drawable.ic_n5, R.drawable.ic_n6)

val INDEX_IC_W = intArrayOf(R.drawable.ic_n1_w, R.drawable.ic_n1_w, R.drawable.ic_n2_w, R.drawable.ic_n3_w, R.drawable.ic_n4_w, R.drawable.ic_n5_w, R.drawable.ic_n6_w)

val INDEX_IC_C = intArrayOf(R.drawable.ic_n1_c, R.drawable.ic_n1_c, R.drawable.ic_n2_c, R.drawable.ic_n3_c, R.drawable.ic_n4_c, R.drawable.ic_n5_c, R.drawable.ic_n6_c)

val INDEX_IC_BIG = intArrayOf(R.drawable.ic_n0_vec, R.drawable.ic_n1_vec, R.drawable.ic_n2_vec, R.drawable.ic_n3_vec, R.drawable.ic_n4_vec, R.drawable.ic_n5_vec, R.drawable.ic_n6_vec)

val INDEX_IC_HEADER = intArrayOf(R.drawable.header_1, R.drawable.header_1, R.drawable.header_2, R.drawable.header_3, R.drawable.header_4, R.drawable.header_5, R.drawable.header_6)

val INDEX_TXT = intArrayOf(R.string.w0, R.string.w1, R.string.w2, R.string.w3, R.string.w4, R.string.w5, R.string.w6)

class Place {

    companion object {
        public var indexRand = RandUtil.range(1, 5);
    }

    enum class Pollutant constructor(val indexArray: IntArray) {

        /**
         * Each pollutant has six ascending thresholds. A reading reaches a level once it is at
         * least that threshold.
         */
        PM25 (intArrayOf(25, 50, 125, 200, 300, 99999999)),
        PM10 (intArrayOf(25, 50, 125, 200, 300, 99999999)),
        NO2 (intArrayOf(25, 50, 100, 200, 400, 99999999)),
        SO2 (intArrayOf(25, 50, 120, 350, 500, 99999999)),
        O3 (intArrayOf(33, 65, 120, 180, 240, 99999999)),
        CO(intArrayOf(1000, 2000, 4000, 10000, 30000, 99999999)) ;

        /**
         * PM25 is the only constant whose display name differs from its enum name.
         */
        public val humanName: String get() {
            if (this == PM25) {
                return "PM2.5"
            }
            return name
        }

        // 1 + number of leading thresholds the value reaches, -1 when there is no value
        public fun getIndex(value: Int?): Int {
            if (value == null) return -1;
            var index = 0
            var total = indexArray.size
            var i = 0;
            // Example for PM25 with value 60: 25 and 50 are reached but 125 is not, so the loop
            // stops with index 2 and returns 3. A value of 0 returns 1, and any value of at least
            // 99999999 returns 7.
            while (i < total) {
                val indexValue = indexArray[i]
                if (indexValue <= value) {
                    index++;
                } else {
                    break;
                }
                i++;
            }
            return index + 1;
        }
    }


    // Separates the twelve fields written by ser(). name, url and res must not contain it, or
    // split would shift every later field.
    val delimiter = ":@:"
    var name = ""
    var url = ""
    var res = ""

    var lat = -1.0
    var lon = -1.0
    var ts = -1L

    val pollutions = mutableListOf<Pollution>()

    constructor()

    // A null or empty string leaves the defaults: empty texts, -1 for lat, lon and ts, and no
    // pollutions.
    constructor(ser: String?) {
        ser?.let {
            if (it.length > 0) {
                Log.i("AIRRIA", "Air Place const " + ser)
                // Fields are read by position in ser() order. Fewer than twelve parts throws
                // IndexOutOfBoundsException, and a non-numeric number field throws
                // NumberFormatException.
                val items = it.split(delimiter)
                name = items[0]
                lat = items[1].toDouble()
                lon = items[2].toDouble()
                ts = items[3].toLong()
                url = items[4]
                // Pollutants absent when serialized were written as -1. They come back as entries
                // with value -1, which getSortedPollutions drops because it keeps only values
                // above 0.
                pollutions.add(Pollution(Pollutant.PM25, items[5].toInt()))
                pollutions.add(Pollution(Pollutant.PM10, items[6].toInt()))
                pollutions.add(Pollution(Pollutant.NO2, items[7].toInt()))
                pollutions.add(Pollution(Pollutant.SO2, items[8].toInt()))
                pollutions.add(Pollution(Pollutant.O3, items[9].toInt()))
                pollutions.add(Pollution(Pollutant.CO, items[10].toInt()))
                res = items[11]
            }
        }
    }

    private fun getPollution(p: Pollutant) :  Pollution? {
        return pollutions.find {
            it.pollutant == p
        }
    }

    public fun getPollutantValue(p: Pollutant) : Int? {
        return getPollution(p)?.value
    }

    public fun getPollutantIndex(p: Pollutant) : Int? {
        // Returns null when the place has no entry for p. Otherwise it returns p's level for its
        // stored value.
        return getPollution(p)?.pollutant?.getIndex(getPollutantValue(p))
    }

    // Updates the existing entry in place, so repeated calls keep one entry per pollutant.
    public fun setPollutant(p: Pollutant, value: Int)  {
        val pollution = getPollution(p)
        if (pollution == null) {
            pollutions.add(Pollution(p, value))
        } else {
            pollution.value = value
        }
    }

    public fun getSortedPollutions() : List<Pollution> {
        // Values of 0 or below count as missing. Example: PM25 60 and NO2 60 are both level 3, so
        // PM25 comes first by ordinal.
        return pollutions.filter {
            it.value > 0
        }.sortedWith(
                compareByDescending<Pollution> {
                    it.pollutant.getIndex(it.value)
                }
                        .thenBy {
                            it.pollutant.ordinal
                        }
        )
    }

    public fun ser() : String {
        // A missing pollutant is written as -1 so that the positions the constructor expects stay
        // fixed.
        return   name + delimiter +
                lat.toString()+ delimiter +
                lon.toString()+ delimiter +
                ts.toString()+ delimiter +
                url+ delimiter +
                (getPollution(Pollutant.PM25)?.value ?: -1) + delimiter +
                (getPollution(Pollutant.PM10)?.value ?: -1) + delimiter +
                (getPollution(Pollutant.NO2)?.value ?: -1) + delimiter +
                (getPollution(Pollutant.SO2)?.value ?: -1) + delimiter +
                (getPollution(Pollutant.O3)?.value ?: -1) + delimiter +
                (getPollution(Pollutant.CO)?.value ?: -1) + delimiter +
                res
    }

    public fun getColor(context: Context) : Int {
        // Falls back to colorAccent when no reading is above 0.
        val sortedPollutions = getSortedPollutions()
        if (!sortedPollutions.isEmpty()) {
            val mainPollution = sortedPollutions.get(0)
            val index = mainPollution.pollutant.getIndex(mainPollution.value)
            return ContextCompat.getColor(context, INDEX_COLORS[index])
        }
        return ContextCompat.getColor(context, R.color.colorAccent)
    }

    public fun getIcon(context: Context) : Int {
        // The same main-pollution lookup is used by the icon, background and big-icon getters,
        // each with its own table. Each falls back to ic_app.
        val sortedPollutions = getSortedPollutions()
        if (!sortedPollutions.isEmpty()) {
            val mainPollution = sortedPollutions.get(0)
            val i = mainPollution.pollutant.getIndex(mainPollution.value)
            return INDEX_IC[i]
        }
        return R.drawable.ic_app
    }

    public fun getIconW(context: Context) : Int {
        val sortedPollutions = getSortedPollutions()
        if (!sortedPollutions.isEmpty()) {
            val mainPollution = sortedPollutions.get(0)
            val i = mainPollution.pollutant.getIndex(mainPollution.value)
            return INDEX_IC_W[i]
        }
        return R.drawable.ic_app
    }

    public fun getIconC(context: Context) : Int {
        val sortedPollutions = getSortedPollutions()
        if (!sortedPollutions.isEmpty()) {
            val mainPollution = sortedPollutions.get(0)
            val i = mainPollution.pollutant.getIndex(mainPollution.value)
            return INDEX_IC_C[i]
        }
        return R.drawable.ic_app
    }

    public fun getBg(context: Context) : Int {
        val sortedPollutions = getSortedPollutions()
        if (!sortedPollutions.isEmpty()) {
            val mainPollution = sortedPollutions.get(0)
            val i = mainPollution.pollutant.getIndex(mainPollution.value)
            return INDEX_BG[i]
        }
        return R.drawable.ic_app
    }

    // Returns the main level as text, for example "3", or "?" when no reading is above 0.
    public fun getIndex(context: Context) : String {
        val sortedPollutions = getSortedPollutions()
        if (!sortedPollutions.isEmpty()) {
            val mainPollution = sortedPollutions.get(0)
            return mainPollution.pollutant.getIndex(mainPollution.value).toString()
        }
        return "?"
    }


    public fun getHeader(context: Context) : Int {
        val sortedPollutions = getSortedPollutions()
        if (!sortedPollutions.isEmpty()) {
            val mainPollution = sortedPollutions.get(0)
            val index = mainPollution.pollutant.getIndex(mainPollution.value)
            // Caps the level at the last slot, 6, before indexing.
            return INDEX_IC_HEADER[index.coerceAtMost(INDEX_IC_HEADER.size - 1)]
        }
        return R.drawable.header_1
    }
    public fun getIconBig(context: Context) : Int {
        val sortedPollutions = getSortedPollutions()
        if (!sortedPollutions.isEmpty()) {
            val mainPollution = sortedPollutions.get(0)
            val index = mainPollution.pollutant.getIndex(mainPollution.value)
            return INDEX_IC_BIG[index]
        }
        return R.drawable.ic_app
    }

    public fun getMajorText(context: Context) : String {
        val sortedPollutions = getSortedPollutions()
        if (!sortedPollutions.isEmpty()) {
            val mainPollution = sortedPollutions.get(0)
            val sb = StringBuilder()
            // Uses the enum name, so the text reads "PM25 60" rather than using humanName.
            sb.append(mainPollution.pollutant.toString()).append(" ").append(mainPollution.value)
            return sb.toString()
        }
        return ""
    }

    public fun getMajorIndex(context: Context) : Int {
        val sortedPollutions = getSortedPollutions()
        if (!sortedPollutions.isEmpty()) {
            val mainPollution = sortedPollutions.get(0)
            // Gives the same level as the main pollution's getIndex, found again by pollutant.
            // Returns -1 only when there is no positive reading.
            return getPollutantIndex(mainPollution.pollutant) ?: -1;
        }
        return -1
    }

    public fun getMajorIndexTextRes(context: Context) : Int {
        val sortedPollutions = getSortedPollutions()
        if (!sortedPollutions.isEmpty()) {
            val mainPollution = sortedPollutions.get(0)
            val pollutantIndex = getPollutantIndex(mainPollution.pollutant)
            // pollutantIndex is not null here because the main pollution comes from this place's
            // own list. The 0 fallback selects w0.
            return INDEX_TXT[pollutantIndex ?: 0]
        }
        return R.string.w0
    }


}
