package com.fenvalix.air.service

import com.fenvalix.air.Device
import com.fenvalix.air.context.Settings
import com.fenvalix.air.domain.Place.Pollutant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaceServiceTest {

    private val feed = Device.startFeed()

    private val token = Settings.TOKEN

    @After
    fun stopFeed() {
        Settings.TOKEN = token
        feed.stop(0)
    }

    @Test
    fun getPlaceReadsTheStationAndMovesItsTimeByTheZone() {
        val place = PlaceService().getPlace(Device.app, 48.2, 16.4)!!

        assertEquals("Wien, Taborstraße", place.name)
        assertEquals(48.2167, place.lat, 0.0)
        assertEquals(1765969200L * 1000 - 3600_000, place.ts)
        assertEquals(38, place.getPollutantValue(Pollutant.NO2))
        assertEquals(null, place.getPollutantValue(Pollutant.SO2))
    }

    @Test
    fun getPlaceGivesAnEmptyPlaceWhenStatusIsNotOk() {
        Settings.TOKEN = ""

        val place = PlaceService().getPlace(Device.app, 48.2, 16.4)!!

        assertEquals("", place.name)
        assertEquals(-1L, place.ts)
        assertEquals(emptyList<Any>(), place.pollutions)
    }
}
