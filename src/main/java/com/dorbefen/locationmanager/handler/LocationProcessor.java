/*
 * Handles one geofencing event from construction to the end of a background task. The constructor
 * processes the event at once: it logs the transition and the triggering geofences, adds odometer,
 * motion and sticky-broadcast values to the triggering location's extras, and posts that location
 * on the EventBus. For each triggering geofence known to GeofenceDAO, it builds a GeofenceEvent,
 * persists its location and posts the event. Each persistence path schedules stopping the task
 * identified by taskId one second later; on the auto-sync path this happens from the sync
 * callbacks.
 */
package com.dorbefen.locationmanager.handler;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.permission.PermissionChecker;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LocationProcessor {
    /**
     * Background task started by the caller, handed to BackgroundTaskManager when processing ends.
     */
    private int taskId;
    private Context context;

    public static String TAG = Application.decodeString("");

    /**
     * All work runs from here, so creating the object processes the event and no further calls are
     * needed.
     */
    public LocationProcessor(Context context, GeofencingEvent geofencingEvent, int taskId) {
        super();
        this.taskId = taskId;
        this.context = context;
        onGeofencingResult(geofencingEvent);
    }

    private void stopTaskDelayed(long delay) {
        // Posting to the main looper runs the stop on the main thread after delay ms, whatever
        // thread schedules it. When several geofences are persisted, each persistLocation call
        // schedules its own stop.
        new Handler(Looper.getMainLooper())
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TSLog.logger.debug(TAG + Application.decodeString(""));
                        BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
                    }
                }, delay);
    }

    /**
     * Merges into the location's existing extras, or into a new Bundle when it has none, then sets
     * them back; onGeofencingResult relies on this having run before it reads the extras again.
     */
    private void addExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.decodeString(""), Application.decodeString(""));
        float odometer = config.getOdometer();
        extras.putFloat(Application.decodeString(""), odometer);

        // Registering a null receiver returns the current sticky broadcast without registering
        // anything, or null when there is none, in which case these extras are skipped.
        Intent stickyIntent = context.registerReceiver(null, new IntentFilter(Application.decodeString("")));
        if (stickyIntent != null) {
            int numerator = stickyIntent.getIntExtra(Application.decodeString(""), -1);
            int denominator = stickyIntent.getIntExtra(Application.decodeString(""), -1);
            // Both values default to -1 when absent, so two missing values give 1.0; 45 and 100
            // give 0.45.
            float ratio = (float) numerator / (float) denominator;
            extras.putFloat(Application.decodeString(""), ratio);

            int state = stickyIntent.getIntExtra(Application.decodeString(""), -1);
            // True only for state codes 2 and 5; any other value, including the -1 default, gives
            // false.
            boolean stateMatches = (state == 2)
                || (state == 5);
            extras.putBoolean(Application.decodeString(""), stateMatches);
        }

        location.setExtras(extras);
    }
    /**
     * Handle GeofencingEvent from Play services
     */

    private void onGeofencingResult(GeofencingEvent geofencingEvent) {
        // If the transition is none of the three cases, event stays empty and text keeps this
        // initial value.
        String event = "";
        String text = Application.decodeString("");
        switch (geofencingEvent.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                event = Application.decodeString("");
                text = Application.decodeString("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                event = Application.decodeString("");
                text = Application.decodeString("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                event = Application.decodeString("");
                text = Application.decodeString("");
                break;
        }
        TSMediaPlayer.getInstance().debug(context, event);
        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(Application.decodeString("") + text));
        // The header is followed by one row for each triggering geofence request id.
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }

        sb.append(Application.decodeString(""));
        TSLog.logger.info(sb.toString());

        Location location = geofencingEvent.getTriggeringLocation();

        addExtras(location);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);

        // Non-null here because addExtras always sets extras; the moving flag and the odometer are
        // added afterwards.
        Bundle extras = location.getExtras();
        boolean moving = config.getIsMoving();
        extras.putBoolean(Application.decodeString(""), moving);

        float odometer = config.getOdometer();
        extras.putFloat(Application.decodeString(""), odometer);

        // The location is posted once for the whole event, with the current provider, before any
        // per-geofence work.
        EventBus.getDefault().post(new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), locationManager.getCurrentLocationProvider()));

        boolean persisted = false;
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            // When the maximum is 0, every geofence is skipped, persisted stays false, and the
            // task is stopped below.
            if (config.getMaxRecordsToPersist().intValue() == 0) {
                continue;
            }

            TSGeofence tsgeofence = geofenceDAO.find(geofence.getRequestId());
            // Geofences unknown to the DAO are logged and skipped without being persisted.
            if (tsgeofence == null) {
                TSLog.logger.error(Application.decodeString("") + geofence.getRequestId());
                continue;
            }

            // Each geofence gets a fresh TSLocation, built without the provider argument.
            TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());
            GeofenceEvent geofenceEvent = new GeofenceEvent(geofencingEvent, tsgeofence, tsLocation);

            persistLocation(geofenceEvent.getLocation());
            persisted = true;

            // Posted only after persistLocation has run for this geofence.
            EventBus.getDefault().post(geofenceEvent);
        }
        // Each persistLocation call schedules its own stop, so only the case where none ran needs
        // one here.
        if (!persisted) {
            stopTaskDelayed(1000);
        }
    }
    /**
     * Persist a {@link TSLocation} according to configured params
     */

    private void persistLocation(final TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);

        // Locations rejected by the config end the task without being stored.
        if (!config.shouldPersist(tsLocation)) {
            stopTaskDelayed(1000);
            return;
        }

        // A registered PersistEvent subscriber takes over storage: the location is posted with the
        // config params instead of being written to LocationDAO. Without permission, only a
        // warning is logged. Both cases fall through to the stop at the end.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            if (PermissionChecker.getInstance().hasPermission(context)) {
                EventBus.getDefault().post(new PersistEvent(context, tsLocation, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.decodeString("")));
            }
        } else {
            // Local storage is off when the maximum days is zero or persistence is disabled.
            if ((config.getMaxDaysToPersist() == 0) || !config.getPersist()) {
                stopTaskDelayed(1000);
                return;
            }

            boolean inserted = LocationDAO.getInstance(context).persist(tsLocation);

            if (inserted) {
                // With auto-sync, the stop moves into both sync callbacks, so the task stays alive
                // until the sync finishes either way. The return skips the stop at the end.
                if (TSConfig.getInstance(context).getAutoSync()) {
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> list) {
                            stopTaskDelayed(1000);
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            stopTaskDelayed(1000);
                        }
                    });
                    return;
                }
            } else {
                // A failed insert is logged together with the location.
                TSLog.logger.error(TSLog.error(Application.decodeString("") + tsLocation));
            }
        }
        // Reached after posting, after the warning, after an insert without auto-sync, or after a
        // failed insert.
        stopTaskDelayed(1000);
    }
}
