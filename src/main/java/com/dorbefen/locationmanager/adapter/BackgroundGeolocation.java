/*
 * Gives the app one object per application context. Through it the app switches tracking and
 * motion state in TSConfig, stores and removes geofences through GeofenceDAO, clears the log and
 * uploads stored locations. Most methods run on the caller's thread and call the callback before
 * returning. Only sync hands its work to the shared cached pool, so its callback arrives on a pool
 * thread. The static pool and post are also used by other classes, such as the geofence receiver,
 * to run work off the main thread.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The library's entry point for apps: tracking state, geofences, the log and the upload of stored locations.
 */
public class BackgroundGeolocation {
    /**
     * Cached pool: threads are created on demand and reused, and the pool is shared by every
     * instance and by every caller of getThreadPool.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    private static BackgroundGeolocation instance;

    private final Context context;

    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context replaces the instance, so one built for an earlier
        // context is never handed out.
        if (instance == null || instance.context != appContext) {
            instance = new BackgroundGeolocation(appContext);
        }
        return instance;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * POSTs a JSON body to the url and answers the HTTP status.
     */
    public static int post(String url, String body) throws IOException {
        // Opening the connection sends nothing yet; the request goes out when the body is written
        // and the status is read.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Non-2xx statuses are returned, not thrown; the finally block disconnects even when
            // writing the body throws.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    public void stop(TSCallback callback) {
        TSConfig.getInstance(context).setEnabled(false);
        callback.onSuccess();
    }

    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig.getInstance(context).setIsMoving(isMoving);
        callback.onSuccess();
    }

    public void addGeofence(TSGeofence geofence) {
        if (!GeofenceDAO.getInstance(context).persist(geofence)) {
            TSLog.logger.error(TSLog.error("Failed to store geofence " + geofence.getIdentifier()));
        }
    }

    /**
     * Stores in list order. On the first failure the callback gets onFailure and the rest are
     * skipped, while geofences already stored stay stored.
     */
    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        for (TSGeofence geofence : geofences) {
            if (!dao.persist(geofence)) {
                callback.onFailure("Failed to store geofence " + geofence.getIdentifier());
                return;
            }
        }
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        // destroy is true only when a row was deleted, so an unknown identifier ends in onFailure.
        if (GeofenceDAO.getInstance(context).destroy(identifier)) {
            callback.onSuccess();
        } else {
            callback.onFailure("No geofence " + identifier);
        }
    }

    /**
     * Removes the given geofences; an empty list removes all.
     */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // An empty list means all: destroyAll runs and the loop below does nothing. Unknown
        // identifiers in a non-empty list are ignored and still end in onSuccess.
        if (identifiers.isEmpty()) {
            dao.destroyAll();
        }
        for (String identifier : identifiers) {
            dao.destroy(identifier);
        }
        callback.onSuccess();
    }

    public void destroyLog(TSCallback callback) {
        TSLog.clear();
        callback.onSuccess();
    }

    /**
     * Uploads every stored location to the config url, with the config params, and deletes what the server took.
     */
    public void sync(final TSSyncCallback callback) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                TSConfig config = TSConfig.getInstance(context);
                String url = config.getUrl();
                // With no url configured, the upload is skipped and nothing is read from the
                // database.
                if (url.isEmpty()) {
                    callback.onFailure("No url to sync to");
                    return;
                }
                LocationDAO dao = LocationDAO.getInstance(context);
                try {
                    List<LocationModel> records = dao.all();
                    JSONArray locations = new JSONArray();
                    for (LocationModel record : records) {
                        locations.put(record.json);
                    }
                    // Params are copied through their string form, so adding location leaves the
                    // object held by TSConfig unchanged; a params key named location is
                    // overwritten here.
                    JSONObject body = new JSONObject(config.getParams().toString()).put("location", locations);
                    int status = post(url, body.toString());
                    // Integer division keeps only the hundreds digit: 201/100 is 2 and succeeds,
                    // while 304/100 is 3 and 500/100 is 5, which fail and leave the rows in place.
                    if (status / 100 != 2) {
                        callback.onFailure("HTTP status " + status);
                        return;
                    }
                    // Only the rows read above are deleted, so locations stored while the request
                    // was in flight stay for the next sync.
                    dao.destroy(records);
                    callback.onSuccess(records);
                } catch (Exception e) {
                    TSLog.logger.error(TSLog.error("Sync failed: " + e.getMessage()), e);
                    callback.onFailure(String.valueOf(e.getMessage()));
                }
            }
        });
    }
}
