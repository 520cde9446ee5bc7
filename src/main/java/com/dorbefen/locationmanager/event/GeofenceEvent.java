/*
 * Built from a Play services GeofencingEvent and the stored TSGeofence. It names the transition
 * and records identifier, action and extras in a JSON object. It also attaches that object to the
 * location, so the location's own JSON carries the geofence. toJson puts the location under the
 * same fields.
 */
package com.dorbefen.locationmanager.event;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A transition of one stored geofence: its identifier, the action (ENTER, EXIT, DWELL), its extras and the location.
 */
public class GeofenceEvent {
    private final TSLocation location;
    private final JSONObject geofence = new JSONObject();

    public GeofenceEvent(GeofencingEvent event, TSGeofence tsGeofence, TSLocation location) {
        this.location = location;
        String action;
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = "ENTER";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = "EXIT";
                break;
            // Any transition that is neither enter nor exit, dwell included, is named DWELL.
            default:
                action = "DWELL";
                break;
        }
        try {
            // Null extras leave the key out, because org.json drops a key put with null.
            geofence.put("identifier", tsGeofence.getIdentifier())
                    .put("action", action)
                    .put("extras", tsGeofence.getExtras());
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Failed to describe geofence " + tsGeofence.getIdentifier()), e);
        }
        // Changes the TSLocation passed in, so every holder of that reference sees the geofence.
        location.setGeofence(geofence);
    }

    public TSLocation getLocation() {
        return location;
    }

    public JSONObject toJson() throws JSONException {
        // Copying through a string keeps the location key out of the object the TSLocation also
        // holds and outputs.
        return new JSONObject(geofence.toString()).put("location", location.toJson());
    }
}
