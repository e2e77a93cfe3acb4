/*
 * Robolectric tests of PlaceService against the local feed server, which each test starts and
 * stopFeed stops. Two shadows make Play services report as available and swap the fused location
 * client for one with no fix, so updateCurrentPlace must reach the place through the lookup that
 * Device.locate sets up. Settings.TOKEN is static, so its value is saved when the test is built
 * and restored after each test.
 */
package com.fenvalix.air.service

import android.content.Context
import android.location.Location
import com.fenvalix.air.Device
import com.fenvalix.air.context.Settings
import com.fenvalix.air.domain.Place.Pollutant
import com.fenvalix.air.domain.Transition
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Play services that are there, but whose fused provider has no current fix and fails the last one. */
@Implements(GoogleApiAvailability::class)
class ShadowPlayServicesAvailable {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context) = ConnectionResult.SUCCESS
}

@Implements(LocationServices::class)
class ShadowFusedWithoutFix {
    companion object {
        /**
         * A dynamic proxy of the client interface: getCurrentLocation gives a completed task
         * holding null and every other method a failed task.
         */
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context) = Proxy.newProxyInstance(
            FusedLocationProviderClient::class.java.classLoader, arrayOf(FusedLocationProviderClient::class.java)
        ) { _, method, _ ->
            if (method.name == "getCurrentLocation") Tasks.forResult<Location?>(null) else Tasks.forException<Location>(IllegalStateException("no last location"))
        } as FusedLocationProviderClient
    }
}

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
        // The feed's time of 1765969200 seconds becomes 1765969200000 ms minus one hour, giving
        // 1765965600000.
        assertEquals(1765969200L * 1000 - 3600_000, place.ts)
        assertEquals(38, place.getPollutantValue(Pollutant.NO2))
        assertEquals(null, place.getPollutantValue(Pollutant.SO2))
    }

    @Test
    @Config(shadows = [ShadowPlayServicesAvailable::class, ShadowFusedWithoutFix::class],
        instrumentedPackages = ["com.google.android.gms.common", "com.google.android.gms.location"])
    fun updateCurrentPlaceFallsBackToTheLegacyLookupWhenTheFusedProviderHasNoFix() {
        Device.locate(48.16, 17.12)
        var transition: Transition? = null
        val start = System.currentTimeMillis()

        // updateCurrentPlace runs on its own thread so the test thread can keep running the main
        // looper, where its callbacks arrive.
        val update = thread { transition = PlaceService().updateCurrentPlace(Device.app) }
        Device.idleUntil { !update.isAlive }

        // Ten seconds is below idleUntil's 30-second limit, so a fallback that only gets there
        // slowly still fails.
        assertTrue(System.currentTimeMillis() - start < 10_000)
        assertEquals("Bratislava, Trnavské mýto", transition?.to?.name)
    }

    @Test
    fun getPlaceGivesAnEmptyPlaceWhenStatusIsNotOk() {
        Settings.TOKEN = ""

        // Even then getPlace gives a Place, not null, with an empty name, a ts of -1 and no
        // pollutions.
        val place = PlaceService().getPlace(Device.app, 48.2, 16.4)!!

        assertEquals("", place.name)
        assertEquals(-1L, place.ts)
        assertEquals(emptyList<Any>(), place.pollutions)
    }
}
