/*
 * Finds the device's latitude and longitude and blocks the caller for up to 20 seconds while it
 * waits. With neither location permission, it skips the lookup and returns the location saved in
 * Settings. With Play services available, it asks the fused provider for a current fix, then for
 * its last known fix, then falls back to the legacy LocationManager lookup. Without Play services,
 * it uses the legacy lookup directly. All callbacks write into one shared Location and count down
 * one shared latch that the calling thread awaits. A found fix is broadcast inside the app and
 * saved, and otherwise the saved location is returned.
 */
package com.fenvalix.air.service;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.fenvalix.air.context.Settings;
import com.fenvalix.common.logging.Logger;
import com.fenvalix.common.util.PermissionCompat;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class LocationService {

    private final Context context;
    private String provider;

    public static final String ACTION_LOCATION_FOUND = "com.fenvalix.air.LOCATION_FOUND";


    public LocationService(Context context) {
        this.context = context;
    }

    public LocationService(Context context, String provider) {
        this.context = context;
        this.provider = provider;
    }

    /**
     * A new latch with count one means the first callback that counts down releases the wait.
     */
    public Location resolveLocation() {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        return resolveLocation(countDownLatch, false);
    }

    /**
     * The latch is shared with every callback, and legacyApi true skips the fused path. The
     * method returns null only when the legacy path finds no enabled provider.
     */
    public Location resolveLocation(CountDownLatch latch, boolean legacyApi) {

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Handler mainHandler = new Handler(Looper.getMainLooper());

        final Settings settings = new Settings(context);

        final Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.NO_REQUIREMENT);
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        final Location loc = new Location();

        // Either coarse or fine permission is enough. With neither, no request is made and nothing
        // waits on the latch.
        if (!PermissionCompat.isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION) && !PermissionCompat.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.w("AIRRIA", "LocationClient no permission");
            return settings.getLocation();
        }
        else if (!legacyApi && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            Log.i("AIRRIA", "Location from fuse location");

            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);


            CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return settings.getLocation();
            }

            // The success path counts down only after setting coordinates. A null fix, a failure
            // or a cancellation each hands off to getLastLocation, which counts the latch down
            // itself.
            client.getCurrentLocation(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, cancellationTokenSource.getToken()).addOnSuccessListener(location -> {
                Log.i("AIRRIA", "getCurrentLocation " + location);
                if (location != null) {
                    loc.setLat(location.getLatitude());
                    loc.setLon(location.getLongitude());
                    latch.countDown();
                } else {
                    getLastLocation(client, loc, latch);
                }
            }).addOnFailureListener(e -> {
                getLastLocation(client, loc, latch);
            }).addOnCanceledListener(() -> {
                getLastLocation(client, loc, latch);
            });
        }
        else {
            Log.i("AIRRIA", "Location fallback to legacy location api");
            // With true, only enabled providers are considered, and the criteria make no demand on
            // accuracy or power.
            final String provider = locationManager.getBestProvider(criteria, true);
            if (provider == null) {
                Logger.logSevere("No provider");
                return null;
            }
            Log.i("AIRRIA", "Provider " + provider);
            // The lookup runs on the main looper. If the caller is itself on the main thread, this
            // posted task cannot run until the await below ends. A null last-known location leaves
            // the latch untouched, so the caller waits the full 20 seconds and then falls back to
            // Settings.
            mainHandler.post(() -> {
                try {
                    android.location.Location lastKnown = locationManager.getLastKnownLocation(provider);
                    if (lastKnown != null) {
                        loc.setLat(lastKnown.getLatitude());
                        loc.setLon(lastKnown.getLongitude());
                        latch.countDown();
                    }

                } catch (Exception e) {
                    Logger.logSevere(e);
                }
            });
        }

        try {
            Log.i("AIRRIA", "Location await 20s");
            // The await result is ignored, and whether loc was filled decides the outcome.
            latch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Logger.logSevere(e);
        }

        // For example, a fix of 48.1, 17.1 sends ACTION_LOCATION_FOUND to this package only,
        // stores a copy in Settings, and returns the same loc object.
        if (loc.isSet()) {
            Intent intent = new Intent(ACTION_LOCATION_FOUND);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
            Log.i("AIRRIA", "Location FOUND! " + loc.getLat() + " " + loc.getLon());
            settings.setLocation(new Location(loc.getLat(), loc.getLon()));
            return loc;
        }

        Log.i("AIRRIA", "No location found taking last from settings");
        return settings.getLocation();
    }

    /**
     * A null last location still counts the latch down with loc left unset, which leads to the
     * Settings fallback. On failure, it runs the legacy lookup off the main thread with a latch of
     * its own, copies any result into loc and then counts the latch down. That nested call saves
     * any fix it finds.
     */
    private void getLastLocation(FusedLocationProviderClient client, Location loc, CountDownLatch latch) {
        client.getLastLocation().addOnSuccessListener(location -> {
            Log.i("AIRRIA", "getLastLocation " + location);
            if (location != null) {
                loc.setLat(location.getLatitude());
                loc.setLon(location.getLongitude());
            }
                latch.countDown();
        }).addOnFailureListener(Executors.newCachedThreadPool(), e -> {
            Log.i("AIRRIA", "getLastLocation failed ");
            Location legacyLocation = resolveLocation(new CountDownLatch(1), true);
            if (legacyLocation != null) {
                loc.setLat(legacyLocation.getLat());
                loc.setLon(legacyLocation.getLon());
            }
            latch.countDown();
        });
    }

    public static class Location {
        /**
         * A value of -1 marks a coordinate as unset. isSet checks only lat, so any Location whose
         * latitude is exactly -1 counts as unset whatever its longitude.
         */
        private double lat = -1;

        private double lon = -1;

        public Location() {
        }

        public Location(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }
        public void setLon(double lon) {
            this.lon = lon;
        }

        public boolean isSet() {
            return lat != -1;
        }

        @Override
        public String toString() {
            return "Loc " + lat + ", " + lon;
        }
    }
}
