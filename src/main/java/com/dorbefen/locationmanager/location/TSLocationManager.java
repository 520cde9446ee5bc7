/*
 * Picks the source for location requests from the platform LocationManager, reached through a
 * single shared instance. The instance holds only an application context and builds nothing up
 * between calls, so each call reads the providers' current on/off state.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

public class TSLocationManager {
    private static TSLocationManager instance;

    private final Context context;

    /**
     * Always keeps the application context and not the caller's, so a cached instance never holds
     * an Activity. A different application context replaces the instance; the same one returns the
     * cached instance.
     */
    public static synchronized TSLocationManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new TSLocationManager(appContext);
        }
        return instance;
    }

    private TSLocationManager(Context context) {
        this.context = context;
    }

    /**
     * The enabled provider in use: gps, else network, else passive.
     */
    public String getCurrentLocationProvider() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        // Passive is returned without checking whether it is enabled, so a caller always gets a
        // provider name.
        return LocationManager.PASSIVE_PROVIDER;
    }
}
