/*
 * Parses the broadcast on the receiving thread and logs and stops when the event is missing or has
 * failed. Otherwise it starts a background task and runs LocationProcessor on the shared pool with
 * the event and the task id.
 */
package com.dorbefen.locationmanager.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.handler.LocationProcessor;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;

/**
 * Receives the geofence transitions that Play services sends and hands them to {@link LocationProcessor}.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError()) {
            TSLog.logger.error(TSLog.error("Geofencing error: " + (event == null ? "no event" : event.getErrorCode())));
            return;
        }
        final Context appContext = context.getApplicationContext();
        // The task is started before onReceive returns, and its id travels with the work to the
        // pool thread.
        final int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(appContext);
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Constructed for its effect only; the object is not kept.
                new LocationProcessor(appContext, event, taskId);
            }
        });
    }
}
