/*
 * Turns tracking on and answers once with a single current fix. It first checks permission, then
 * enables the config. It then asks TSLocationManager for a provider and requests one location on
 * the shared pool. The result is wrapped with the last recognized activity.
 */
package com.dorbefen.locationmanager.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.permission.PermissionChecker;

import java.util.function.Consumer;

/**
 * Starts tracking and answers with the current position; errors: 1 no location permission, 0 no position.
 */
public class TrackingService {
    public static void start(final Context context, final TSLocationCallback callback) {
        // Without permission the call ends with error 1, and the config's enabled flag is left
        // unchanged.
        if (!PermissionChecker.getInstance().hasPermission(context)) {
            callback.onError(1);
            return;
        }
        // Enabled is set before the fix is requested, so tracking counts as on even if no position
        // arrives.
        TSConfig.getInstance(context).setEnabled(true);
        // The provider is chosen once and reused in the TSLocation, so the record names the
        // provider that was asked.
        final String provider = TSLocationManager.getInstance(context).getCurrentLocationProvider();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // getCurrentLocation (API 30 and later) takes no cancellation signal here and delivers on
        // the pool, so the callback runs on a pool thread.
        locationManager.getCurrentLocation(provider, null, BackgroundGeolocation.getThreadPool(), new Consumer<Location>() {
            @Override
            public void accept(Location location) {
                // A null location means the provider produced no fix in time; it becomes error 0.
                if (location == null) {
                    callback.onError(0);
                } else {
                    callback.onLocation(new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), provider));
                }
            }
        });
    }

    /**
     * Restarts tracking in the given mode (1 locations, 0 geofences only).
     */
    public static void start(Context context, int mode, TSLocationCallback callback) {
        // The mode is stored before the permission check, so it stays set even when start then
        // fails with error 1.
        TSConfig.getInstance(context).setTrackingMode(mode);
        start(context, callback);
    }
}
