/*
 * Wraps an Android Location and a detected activity together with the moving flag and odometer
 * read from TSConfig at construction, so later config changes do not alter it. toJson produces the
 * JSON that is stored and uploaded. setGeofence attaches the geofence details that a GeofenceEvent
 * adds.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.adapter.TSConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location as the library records it: the position, the activity and the tracking state at the time.
 */
public class TSLocation {
    /**
     * A fresh random id per instance, so two TSLocations made from the same Location get different
     * uuids.
     */
    private final String uuid = UUID.randomUUID().toString();
    private final Location location;
    private final DetectedActivity activity;
    private final String provider;
    private final boolean isMoving;
    private final float odometer;
    private JSONObject geofence;

    public TSLocation(Context context, Location location, DetectedActivity activity) {
        // Takes the provider from the Location; the other constructor lets the caller pass a
        // different one.
        this(context, location, activity, location.getProvider());
    }

    public TSLocation(Context context, Location location, DetectedActivity activity, String provider) {
        TSConfig config = TSConfig.getInstance(context);
        this.location = location;
        this.activity = activity;
        this.provider = provider;
        this.isMoving = config.getIsMoving();
        this.odometer = config.getOdometer();
    }

    public void setGeofence(JSONObject geofence) {
        this.geofence = geofence;
    }

    public JSONObject toJson() throws JSONException {
        // A new formatter per call means no SimpleDateFormat, which is not thread-safe, is shared.
        // The UTC zone with a literal Z gives UTC time to the millisecond.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject coords = new JSONObject()
                .put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude())
                .put("accuracy", location.getAccuracy())
                .put("speed", location.getSpeed())
                .put("heading", location.getBearing())
                .put("altitude", location.getAltitude());
        // geofence stays out of the output until setGeofence gives it a value, because org.json
        // drops a key put with null.
        return new JSONObject()
                .put("uuid", uuid)
                .put("timestamp", format.format(new Date(location.getTime())))
                .put("is_moving", isMoving)
                .put("odometer", odometer)
                .put("coords", coords)
                .put("activity", new JSONObject().put("type", activity.getType()).put("confidence", activity.getConfidence()))
                .put("provider", provider)
                .put("geofence", geofence);
    }
}
