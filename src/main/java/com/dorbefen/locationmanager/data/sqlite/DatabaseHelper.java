/*
 * Opens one SQLite database with two tables. locations has an autoincrement id, a creation time in
 * ms and JSON text; geofences is keyed by identifier and holds JSON text. SQLiteOpenHelper runs
 * onCreate on the first open, and both DAOs share the one helper per application context.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's database: stored locations and geofences.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    static final String LOCATIONS = "locations";
    static final String GEOFENCES = "geofences";

    private static DatabaseHelper instance;

    private final Context context;

    static synchronized DatabaseHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, "locationmanager.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses a deleted id, so id order is insertion order, which the
        // record cap in LocationDAO relies on.
        db.execSQL("CREATE TABLE " + LOCATIONS
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER NOT NULL, json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + GEOFENCES + " (identifier TEXT PRIMARY KEY, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema: there is nothing to upgrade from.
    }
}
