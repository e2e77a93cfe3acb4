/*
 * Robolectric tests of Place and Transition: that ser and the Place constructor give back the same
 * place, how pollutants are sorted, how a value maps to an index, which header drawable a place
 * gets and when airQualityChange counts a change. place() builds a Place from pollutant and value
 * pairs through setPollutant.
 */
package com.fenvalix.air.domain

import com.fenvalix.air.R
import com.fenvalix.air.domain.Place.Pollutant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaceTest {

    private fun place(vararg values: Pair<Pollutant, Int>) = Place().apply {
        values.forEach { (p, v) -> setPollutant(p, v) }
    }

    @Test
    fun serAndConstructorGiveBackTheSamePlace() {
        val place = place(Pollutant.PM25 to 62, Pollutant.O3 to 22).apply {
            name = "Riverside"
            url = "https://example.org/riverside"
            lat = 48.15
            lon = 17.12
            ts = 1765965600000
        }

        val copy = Place(place.ser())

        // Comparing the two ser strings checks every field at once; NO2 was never set and reads -1
        // in the copy.
        assertEquals(place.ser(), copy.ser())
        assertEquals("Riverside", copy.name)
        assertEquals(48.15, copy.lat, 0.0)
        assertEquals(1765965600000, copy.ts)
        assertEquals(62, copy.getPollutantValue(Pollutant.PM25))
        assertEquals(-1, copy.getPollutantValue(Pollutant.NO2))
    }

    @Test
    fun sortedPollutionsAreWorstFirstWithTiesInEnumOrderAndWithoutMissingValues() {
        val place = place(Pollutant.O3 to 70, Pollutant.PM10 to 10, Pollutant.NO2 to 60, Pollutant.PM25 to 0, Pollutant.SO2 to -1)

        // NO2 at 60 comes ahead of O3 at 70, so the order is not by raw value; the PM2.5 of 0 and
        // the SO2 of -1 are both left out.
        assertEquals(listOf("NO2 60", "O3 70", "PM10 10"), place.getSortedPollutions().map { it.toString() })
    }

    @Test
    fun indexCountsTheThresholdsReached() {
        assertEquals(-1, Pollutant.PM25.getIndex(null))
        // For PM2.5, 24 gives 1 and 25 gives 2, so a value equal to a threshold already counts;
        // null gives -1.
        assertEquals(1, Pollutant.PM25.getIndex(0))
        assertEquals(1, Pollutant.PM25.getIndex(24))
        assertEquals(2, Pollutant.PM25.getIndex(25))
        assertEquals(3, Pollutant.PM25.getIndex(60))
        assertEquals(6, Pollutant.PM25.getIndex(300))
        assertEquals(2, Pollutant.O3.getIndex(33))
    }

    @Test
    fun headerFollowsTheMainPollutionIndex() {
        val app = RuntimeEnvironment.getApplication()
        // 30 gives index 2 and header_2, 60 gives 3 and header_3, and 300 gives 6 and header_6.
        assertEquals(R.drawable.header_2, place(Pollutant.PM25 to 30).getHeader(app))
        assertEquals(R.drawable.header_3, place(Pollutant.PM25 to 60).getHeader(app))
        assertEquals(R.drawable.header_6, place(Pollutant.PM25 to 300).getHeader(app))
    }

    @Test
    fun airQualityChangeCountsOnlyRisesToModerateOrWorse() {
        val good = place(Pollutant.PM25 to 10)
        // From PM2.5 10 (index 1) to 60 (index 3) gives 2, the rise in index; a rise only to index
        // 2, a fall, or no earlier place gives 0.
        assertEquals(0, Transition(null, place(Pollutant.PM25 to 300)).airQualityChange)
        assertEquals(0, Transition(good, place(Pollutant.PM25 to 30)).airQualityChange)
        assertEquals(2, Transition(good, place(Pollutant.PM25 to 60)).airQualityChange)
        assertEquals(0, Transition(place(Pollutant.PM25 to 60), good).airQualityChange)
    }
}
