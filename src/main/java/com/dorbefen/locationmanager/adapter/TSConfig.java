/*
 * Keeps two JSON objects. values holds the defaults with the stored settings merged over them, and
 * every getter reads it. stored holds only the keys the app has ever set, and that is what gets
 * written to SharedPreferences. Each update merges the changes into both and saves stored, so a
 * default the app never set is never saved. There is one instance per application context; getters
 * and updates synchronize on it, so a read never sees a half-applied update.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's settings: the app's values, kept in SharedPreferences, merged over the defaults.
 */
public class TSConfig {
    private static final String PREFERENCES_NAME = "TSConfig";
    private static final String PREFERENCES_KEY = "config";

    private static TSConfig instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final JSONObject values = new JSONObject();
    /**
     * Only explicitly set keys; it stays empty when nothing was saved or the saved text fails to
     * parse.
     */
    private JSONObject stored = new JSONObject();

    public static synchronized TSConfig getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new TSConfig(appContext);
        }
        return instance;
    }

    private TSConfig(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        try {
            values.put("enabled", false)
                    .put("trackingMode", 1)
                    .put("isMoving", false)
                    .put("odometer", 0)
                    .put("persist", true)
                    .put("maxDaysToPersist", 1)
                    .put("maxRecordsToPersist", -1)
                    .put("autoSync", true)
                    .put("url", "")
                    .put("params", new JSONObject())
                    .put("debug", false);
            // If the saved text is not valid JSON, the catch leaves values at the defaults and
            // stored empty.
            stored = new JSONObject(preferences.getString(PREFERENCES_KEY, "{}"));
            merge(values, stored);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Failed to read the stored config: " + e.getMessage()), e);
        }
    }

    /**
     * Shallow merge: each top-level key is replaced whole, so params {a:1} over params {b:2}
     * leaves just {a:1}.
     */
    private static void merge(JSONObject target, JSONObject changes) throws JSONException {
        Iterator<String> keys = changes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            target.put(key, changes.get(key));
        }
    }

    private synchronized void set(String key, Object value) {
        try {
            updateWithJSONObject(new JSONObject().put(key, value));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Failed to set " + key + ": " + e.getMessage()), e);
        }
    }

    /**
     * Merges the given keys over the current settings and saves them.
     */
    public synchronized void updateWithJSONObject(JSONObject changes) {
        try {
            merge(values, changes);
            merge(stored, changes);
            // apply() writes in the background; values is already updated, so getters see the
            // change at once.
            preferences.edit().putString(PREFERENCES_KEY, stored.toString()).apply();
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Failed to update the config: " + e.getMessage()), e);
        }
    }

    public synchronized boolean getEnabled() {
        return values.optBoolean("enabled");
    }

    public void setEnabled(boolean enabled) {
        set("enabled", enabled);
    }

    public synchronized int getTrackingMode() {
        return values.optInt("trackingMode");
    }

    public void setTrackingMode(int mode) {
        set("trackingMode", mode);
    }

    public synchronized boolean getIsMoving() {
        return values.optBoolean("isMoving");
    }

    public void setIsMoving(boolean isMoving) {
        set("isMoving", isMoving);
    }

    public synchronized float getOdometer() {
        // Held as a JSON number, read as a double and narrowed to float.
        return (float) values.optDouble("odometer");
    }

    public synchronized boolean getPersist() {
        return values.optBoolean("persist");
    }

    public synchronized int getMaxDaysToPersist() {
        return values.optInt("maxDaysToPersist");
    }

    /**
     * Boxes the int; the default -1 leaves LocationDAO.persist without a record cap, since it
     * trims only for values above 0.
     */
    public synchronized Integer getMaxRecordsToPersist() {
        return values.optInt("maxRecordsToPersist");
    }

    public synchronized boolean getAutoSync() {
        return values.optBoolean("autoSync");
    }

    public synchronized String getUrl() {
        return values.optString("url");
    }

    /**
     * Falls back to a new empty object when params is missing or not an object. Otherwise it
     * returns the object held in values, which is why sync copies it before adding to it.
     */
    public synchronized JSONObject getParams() {
        JSONObject params = values.optJSONObject("params");
        return (params != null) ? params : new JSONObject();
    }

    public synchronized boolean getDebug() {
        return values.optBoolean("debug");
    }

    /**
     * The location is not consulted; the answer is the persist setting alone.
     */
    public boolean shouldPersist(TSLocation location) {
        return getPersist();
    }
}
