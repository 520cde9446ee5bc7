/*
 * Reads, writes and deletes geofences as JSON rows keyed by identifier. Each getInstance builds a
 * new DAO, but all of them share one DatabaseHelper and hold no state of their own. Writes replace
 * any row with the same identifier. Reads rebuild the geofence through TSGeofence.fromJson, which
 * validates it again.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceDAO {
    private final DatabaseHelper helper;

    public static GeofenceDAO getInstance(Context context) {
        return new GeofenceDAO(DatabaseHelper.getInstance(context));
    }

    private GeofenceDAO(DatabaseHelper helper) {
        this.helper = helper;
    }

    public TSGeofence find(String identifier) {
        try (Cursor cursor = helper.getReadableDatabase().query(DatabaseHelper.GEOFENCES, new String[] {"json"},
                "identifier = ?", new String[] {identifier}, null, null, null)) {
            // Returns null both when no row matches and when the stored JSON fails to parse or
            // validate; only the failure is logged.
            return cursor.moveToFirst() ? TSGeofence.fromJson(new JSONObject(cursor.getString(0))) : null;
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error("Failed to read geofence " + identifier + ": " + e.getMessage()), e);
            return null;
        }
    }

    public boolean persist(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        try {
            values.put("json", geofence.toJson().toString());
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Failed to write geofence " + geofence.getIdentifier()), e);
            return false;
        }
        // CONFLICT_REPLACE makes storing an existing identifier overwrite it; insertWithOnConflict
        // returns -1 on failure, which becomes false.
        return helper.getWritableDatabase().insertWithOnConflict(DatabaseHelper.GEOFENCES, null, values,
                SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public boolean destroy(String identifier) {
        // True only when at least one row was deleted.
        return helper.getWritableDatabase().delete(DatabaseHelper.GEOFENCES, "identifier = ?",
                new String[] {identifier}) > 0;
    }

    public void destroyAll() {
        helper.getWritableDatabase().delete(DatabaseHelper.GEOFENCES, null, null);
    }
}
