/*
 * Counts running background tasks by id and holds one partial wake lock while the count is above
 * zero. Both methods are synchronized on the instance, so a start and a stop cannot interleave.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the device awake with a partial wake lock while any background task runs.
 */
public class BackgroundTaskManager {
    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    private final Set<Integer> tasks = new HashSet<Integer>();
    private int lastTaskId = 0;
    private PowerManager.WakeLock wakeLock;

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    public synchronized int startBackgroundTask(Context context) {
        // Only the first task of a run creates and acquires a lock. Each new run gets a fresh
        // WakeLock object.
        if (tasks.isEmpty()) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "locationmanager:BackgroundTask");
            wakeLock.acquire();
        }
        // Ids only grow, starting at 1, so a stopped id is never handed out again.
        tasks.add(++lastTaskId);
        return lastTaskId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        // An unknown or already stopped id removes nothing and releases nothing, so a double stop
        // is harmless. Example: start gives 1 and acquires, start gives 2, stop 1, stop 2
        // releases.
        if (tasks.remove(taskId) && tasks.isEmpty()) {
            wakeLock.release();
        }
    }
}
