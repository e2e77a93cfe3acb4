package com.fenvalix.air

import android.Manifest
import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.fenvalix.air.context.Settings
import com.sun.net.httpserver.HttpServer
import java.nio.file.Path
import org.robolectric.Shadows.shadowOf

/**
 * What the device and the outside world give the app in tests: the feed stand-in, location
 * permission and a device location, and a main looper that the test runs.
 */
object Device {

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Starts the feed stand-in on a free port of 127.0.0.1 and points the app at it. */
    fun startFeed(stations: Path = Path.of("stubs/feed/stations.txt")): HttpServer {
        val server = FeedServer.start(0, stations)
        Settings.FEED_URL = "http://127.0.0.1:${server.address.port}"
        return server
    }

    /** Grants location and puts the device at [lat], [lon]. */
    fun locate(lat: Double, lon: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            shadowOf(manager).setLastKnownLocation(provider, Location(provider).apply {
                latitude = lat
                longitude = lon
            })
        }
    }

    fun jobs(): List<JobInfo> = app.getSystemService(JobScheduler::class.java).allPendingJobs

    /** Runs the main looper, where the app's coroutines and callbacks end, until [done] holds. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
