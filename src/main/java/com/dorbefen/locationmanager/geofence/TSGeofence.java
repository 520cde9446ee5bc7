/*
 * Immutable circular region that can only be built through Builder, so every instance has an
 * identifier, a positive radius and a real position. toJson and fromJson convert it to and from
 * the flat JSON that GeofenceDAO stores. fromJson goes through the same Builder, so stored data is
 * checked again on the way back. Within this class, Exception means the nested
 * TSGeofence.Exception, not java.lang.Exception.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circular region that the app asks to be told about.
 */
public class TSGeofence {
    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    /**
     * Kept as given, default 0; build does not check it.
     */
    private final int loiteringDelay;
    private final JSONObject extras;

    /**
     * Checked exception thrown by build and fromJson; its name hides java.lang.Exception inside
     * this class.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    public static class Builder {
        private String identifier;
        /**
         * NaN defaults make build fail unless both coordinates are set, because every comparison
         * with NaN is false.
         */
        private double latitude = Double.NaN;
        private double longitude = Double.NaN;
        /**
         * Default 0 also fails build, so a radius must be set.
         */
        private float radius;
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        private int loiteringDelay;
        private JSONObject extras;

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder setNotifyOnEntry(boolean notifyOnEntry) {
            this.notifyOnEntry = notifyOnEntry;
            return this;
        }

        public Builder setNotifyOnExit(boolean notifyOnExit) {
            this.notifyOnExit = notifyOnExit;
            return this;
        }

        public Builder setNotifyOnDwell(boolean notifyOnDwell) {
            this.notifyOnDwell = notifyOnDwell;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelay) {
            this.loiteringDelay = loiteringDelay;
            return this;
        }

        public Builder setExtras(JSONObject extras) {
            this.extras = extras;
            return this;
        }

        public TSGeofence build() throws TSGeofence.Exception {
            if (identifier == null || identifier.isEmpty()) {
                throw new TSGeofence.Exception("A geofence needs an identifier");
            }
            // Written as a negated test so that NaN fails too: 0, -5 and NaN all throw.
            if (!(radius > 0)) {
                throw new TSGeofence.Exception("Geofence " + identifier + ": radius must be > 0, not " + radius);
            }
            // Bounds are inclusive: latitude 90 and longitude -180 pass, latitude 90.1 fails, and
            // an unset NaN fails.
            if (!(latitude >= -90 && latitude <= 90) || !(longitude >= -180 && longitude <= 180)) {
                throw new TSGeofence.Exception("Geofence " + identifier + ": no such position " + latitude + ", " + longitude);
            }
            return new TSGeofence(this);
        }
    }

    private TSGeofence(Builder builder) {
        identifier = builder.identifier;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        notifyOnEntry = builder.notifyOnEntry;
        notifyOnExit = builder.notifyOnExit;
        notifyOnDwell = builder.notifyOnDwell;
        loiteringDelay = builder.loiteringDelay;
        // Keeps the builder's extras object itself, which may be null.
        extras = builder.extras;
    }

    public static TSGeofence fromJson(JSONObject json) throws JSONException, TSGeofence.Exception {
        // Every key except extras is required; a missing one throws JSONException before build
        // runs.
        return new Builder()
                .setIdentifier(json.getString("identifier"))
                .setLatitude(json.getDouble("latitude"))
                .setLongitude(json.getDouble("longitude"))
                .setRadius((float) json.getDouble("radius"))
                .setNotifyOnEntry(json.getBoolean("notifyOnEntry"))
                .setNotifyOnExit(json.getBoolean("notifyOnExit"))
                .setNotifyOnDwell(json.getBoolean("notifyOnDwell"))
                .setLoiteringDelay(json.getInt("loiteringDelay"))
                .setExtras(json.optJSONObject("extras"))
                .build();
    }

    public JSONObject toJson() throws JSONException {
        // Null extras leave the key out, which fromJson reads back as null through optJSONObject.
        return new JSONObject()
                .put("identifier", identifier)
                .put("latitude", latitude)
                .put("longitude", longitude)
                .put("radius", radius)
                .put("notifyOnEntry", notifyOnEntry)
                .put("notifyOnExit", notifyOnExit)
                .put("notifyOnDwell", notifyOnDwell)
                .put("loiteringDelay", loiteringDelay)
                .put("extras", extras);
    }

    public String getIdentifier() {
        return identifier;
    }

    public JSONObject getExtras() {
        return extras;
    }
}
