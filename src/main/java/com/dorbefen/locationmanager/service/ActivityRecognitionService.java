/*
 * Receives activity-recognition broadcasts and stores the most probable activity in one static
 * field. Other code reads that field at any time, for example when a fix is wrapped into a
 * TSLocation.
 */
package com.dorbefen.locationmanager.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives the activity updates that Play services sends and keeps the most probable activity.
 */
public class ActivityRecognitionService extends BroadcastReceiver {
    /**
     * Starts as UNKNOWN with confidence 0, so readers never see null before the first broadcast.
     * The field is volatile because it is written by the receiver and read from pool threads.
     */
    private static volatile DetectedActivity lastActivity = new DetectedActivity(DetectedActivity.UNKNOWN, 0);

    public static DetectedActivity getLastActivity() {
        return lastActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // extractResult gives null for an intent without a recognition result; such broadcasts
        // leave the last activity unchanged.
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        if (result != null) {
            lastActivity = result.getMostProbableActivity();
        }
    }
}
