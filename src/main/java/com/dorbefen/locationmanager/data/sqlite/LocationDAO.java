/*
 * Stores each TSLocation's JSON with its creation time and trims the table after every insert, by
 * age and by count, using limits from TSConfig. It also lists every row in id order and deletes a
 * given set of rows. sync reads with all and deletes with destroy, so rows inserted between those
 * two calls survive.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationDAO {
    /**
     * Milliseconds in a day, 86,400,000, as a long so the product below is computed in long
     * arithmetic.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final Context context;
    private final DatabaseHelper helper;

    public static LocationDAO getInstance(Context context) {
        return new LocationDAO(context, DatabaseHelper.getInstance(context));
    }

    private LocationDAO(Context context, DatabaseHelper helper) {
        this.context = context;
        this.helper = helper;
    }

    /**
     * Stores the location, then drops rows older than maxDaysToPersist days and keeps at most
     * maxRecordsToPersist rows when that is > 0.
     */
    public boolean persist(TSLocation location) {
        TSConfig config = TSConfig.getInstance(context);
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("created", now);
        try {
            values.put("json", location.toJson().toString());
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Failed to write location: " + e.getMessage()), e);
            return false;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        // Trimming runs only after a successful insert.
        if (db.insert(DatabaseHelper.LOCATIONS, null, values) == -1) {
            return false;
        }
        // With maxDaysToPersist 1 and now at T, rows created before T-86,400,000 go. With 0 the
        // cutoff is now itself, and the new row stays because created < now is false for it.
        db.execSQL("DELETE FROM " + DatabaseHelper.LOCATIONS + " WHERE created < ?",
                new Object[] {now - config.getMaxDaysToPersist() * DAY_MS});
        int maxRecords = config.getMaxRecordsToPersist();
        if (maxRecords > 0) {
            // Keeps the maxRecords rows with the highest ids: with 3 and ids 1 to 5, rows 1 and 2
            // are deleted.
            db.execSQL("DELETE FROM " + DatabaseHelper.LOCATIONS + " WHERE id NOT IN (SELECT id FROM "
                    + DatabaseHelper.LOCATIONS + " ORDER BY id DESC LIMIT ?)", new Object[] {maxRecords});
        }
        return true;
    }

    public List<LocationModel> all() throws JSONException {
        List<LocationModel> records = new ArrayList<LocationModel>();
        try (Cursor cursor = helper.getReadableDatabase().query(DatabaseHelper.LOCATIONS,
                new String[] {"id", "json"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                // A row whose JSON fails to parse throws JSONException out of all, so the caller
                // never gets a partial list.
                records.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
            }
        }
        return records;
    }

    public void destroy(List<LocationModel> records) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // One transaction: unless the loop finishes and setTransactionSuccessful runs,
        // endTransaction rolls back every delete.
        db.beginTransaction();
        try {
            for (LocationModel record : records) {
                db.delete(DatabaseHelper.LOCATIONS, "id = ?", new String[] {String.valueOf(record.id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
