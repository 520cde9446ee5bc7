/*
 * Queues commands given as JSON arrays of a name and an optional argument, and runs them one at a
 * time on the BackgroundGeolocation thread pool. enqueue turns each array into a CommandTask,
 * appends it to a shared static list, and starts processQueue if no drain is running. processQueue
 * removes the head task and hands it to the pool. run dispatches on the name to a handler, and the
 * handler's outcome reaches a ResultCallback whose onSuccess and onFailure both call processQueue
 * again, so a task starts only after the previous one resolves.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandTask implements Runnable {
    public static final String TAG = Application.dh("");
    private static final String PREFIX = Application.dh("");

    /**
     * Held weakly and set only by enqueueTask, so run and getContext depend on enqueueTask having
     * been called first.
     */
    private WeakReference<Context> contextRef;
    private String command;
    private Object argument = null;

    /**
     * Set together with contextRef in enqueueTask, and every handler's outcome is reported through
     * it; if it is never invoked, the next queued task is never started.
     */
    private ResultCallback callback;

    /**
     * FIFO list of tasks waiting to run, guarded by synchronizing on the list itself; processQueue
     * takes tasks from index 0.
     */
    private static final List<CommandTask> pendingTasks = new ArrayList<CommandTask>();
    /**
     * True from the moment one enqueue call starts a drain until processQueue finds the list
     * empty.
     */
    private static final AtomicBoolean draining = new AtomicBoolean(false);

    interface ResultCallback {
        public void onSuccess();
        public void onFailure(CommandException error);
    }

    // Custom Exception class.
    static class CommandException extends Exception {
        /**
         * The text is kept in this field only and is not passed to Exception's constructor;
         * toString prepends a fixed prefix to it.
         */
        private String message;

        CommandException(String message) {
            this.message = message;
        }

        @Override public String toString() {
            return Application.dh("") + message;
        }
    }

    /**
     * Enqueue a single JSONArray command or an array of JSONArray commands.
     * Once enqueued, all commands will be executed in the background asynchronously, one
     *   at a time sequentially.  There is no way to cancel an enqueued command.
     *
     * @param mixed  A single JSONArray command of [commandName, commandArgument] or an array of such commands.  commandArgument is optional
     */
    public static void enqueue(Context context, JSONArray mixed) {
        // Locking the list keeps each batch contiguous against a concurrent processQueue removal.
        synchronized (pendingTasks) {
            try {
                // A batch is recognised only when the first element's class is exactly JSONArray.
                // An empty array makes get(0) throw, so the error is logged and nothing is added.
                if (mixed.get(0).getClass() == JSONArray.class) {
                    int length = mixed.length();
                    for (int i=0;i<length;i++) {
                        // If a later element is not an array, getJSONArray throws and the loop
                        // stops, but tasks added before it stay queued.
                        addTask(mixed.getJSONArray(i));
                    }
                } else {
                    addTask(mixed);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.dh("") + e.getMessage()));
            }
        }
        // Ensure only one thread can successfully flip draining from false -> true.
        if (draining.compareAndSet(false, true)) {
            processQueue(context);
        }
    }

    /**
     * Element 0 is required and element 1 is optional, so argument stays null for a one-element
     * array. Any JSONException becomes a CommandException, which addTask logs before dropping that
     * single command.
     */
    private CommandTask(JSONArray commandArgs) throws CommandException {
        try {
            command = commandArgs.getString(0);
            if (commandArgs.length() > 1) {
                argument = commandArgs.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.dh(""));
        }
    }

    /**
     * Only keys present in the object are passed to the builder, and build() may reject the result
     * with TSGeofence.Exception. The flags and the delay are cast directly from the stored JSON
     * value, while radius is read as a double and narrowed to float.
     */
    private static TSGeofence buildGeofence(JSONObject data) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();
        if (data.has(Application.dh(""))) {
            builder.setIdentifier(data.getString(Application.dh("")));
        }
        if (data.has(Application.dh(""))) {
            builder.setLatitude(data.getDouble(Application.dh("")));
        }
        if (data.has(Application.dh(""))) {
            builder.setLongitude(data.getDouble(Application.dh("")));
        }
        if (data.has(Application.dh(""))) {
            builder.setRadius((float)data.getDouble(Application.dh("")));
        }
        if (data.has(Application.dh(""))) {
            builder.setNotifyOnEntry((Boolean) data.get(Application.dh("")));
        }
        if (data.has(Application.dh(""))) {
            builder.setNotifyOnExit((Boolean) data.get(Application.dh("")));
        }
        if (data.has(Application.dh(""))) {
            builder.setNotifyOnDwell((Boolean) data.get(Application.dh("")));
        }
        if (data.has(Application.dh(""))) {
            builder.setLoiteringDelay((Integer) data.get(Application.dh("")));
        }
        if (data.has(Application.dh(""))) {
            builder.setExtras(data.getJSONObject(Application.dh("")));
        }
        return builder.build();
    }

    @Override
    public void run() {
        // Logs the name and the raw argument before dispatch.
        TSLog.logger.info(Application.dh("") + this.command + Application.dh("") + this.argument + Application.dh(""));
        try {
            // Names are compared case-insensitively, and the first match wins.
            if (this.command.equalsIgnoreCase(Application.dh(""))) {
                stop();
            } else if (this.command.equalsIgnoreCase(Application.dh(""))) {
                setTrackingMode(1);
            } else if (this.command.equalsIgnoreCase(Application.dh(""))) {
                setTrackingMode(0);
            } else if (this.command.equalsIgnoreCase(Application.dh(""))) {
                changePace();
            } else if (this.command.equalsIgnoreCase(Application.dh(""))) {
                updateConfig();
            } else if (this.command.equalsIgnoreCase(Application.dh(""))) {
                addGeofence();
            } else if (this.command.equalsIgnoreCase(Application.dh(""))) {
                addGeofences();
            } else if (this.command.equalsIgnoreCase(Application.dh(""))) {
                removeGeofence();
            } else if (this.command.equalsIgnoreCase(Application.dh(""))) {
                removeGeofences();
            } else if (this.command.equalsIgnoreCase(Application.dh(""))) {
                uploadLog();
            } else if (this.command.equalsIgnoreCase(Application.dh(""))) {
                destroyLog();
            } else {
                // An unrecognised name is reported as a failure, so it is logged and the queue
                // moves on.
                callback.onFailure(new CommandException(Application.dh("") + this.command));
            }
        } catch (CommandException e) {
            // Handler exceptions, such as a wrong argument type or a collected context, resolve
            // the task as a failure instead of stalling the queue.
            callback.onFailure(e);
        }
    }

    private void setTrackingMode(int mode) throws CommandException {
        Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);

        boolean enabled = config.getEnabled();
        // Compared before the new mode is stored, so it reflects the mode in effect when the
        // command arrived.
        boolean changingMode = (config.getTrackingMode() != mode);
        config.setTrackingMode(mode);

        // The task resolves on the first location or error delivered by TrackingService.
        TSLocationCallback locationCallback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                callback.onSuccess();
            }

            @Override
            public void onError(Integer errorCode) {
                callback.onFailure(new CommandException(errorCode.toString()));
            }
        };

        // For example, if the stored mode is 0, tracking is enabled and the command requests 1,
        // the mode-specific start is used. If the stored mode is already 1, or tracking is
        // disabled, the plain start is used with the mode already saved in config.
        if (changingMode && enabled) {
            TrackingService.start(context, mode, locationCallback);
        } else {
            TrackingService.start(context, locationCallback);
        }
    }

    /**
     * Enqueues a command task which will be processed in the background
     */
    private void enqueueTask(Context context, ResultCallback callback) {
        this.contextRef = new WeakReference<Context>(context);
        this.callback = callback;
        // The pool calls run, and the task's handler later drives processQueue through the
        // callback set just above.
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    /**
     * Add a command to the queue
     *
     * @param command JSONArray of [commandName, commandArgument] commandArgument is optional
     */
    private static void addTask(JSONArray command) {
        try {
            pendingTasks.add(new CommandTask(command));
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    /**
     * Process a command from the queue and set up a success / failure callback to chain / recurse to the next commands
     */
    private static void processQueue(final Context context) {
        synchronized (pendingTasks) {

            // Resetting the flag inside the lock pairs with enqueue, which adds tasks under the
            // same lock.
            if (pendingTasks.isEmpty()) {
                draining.set(false);
                return;
            }

            CommandTask task = pendingTasks.remove(0);

            /**
             * Resolution callback.  Success & fail both call back to #processQueue
             */
            ResultCallback callback = new ResultCallback() {
                @Override
                public void onSuccess() {
                    processQueue(context);
                }

                @Override
                public void onFailure(CommandException error) {
                    TSLog.logger.error(TSLog.error(error.toString() + Application.dh("")), error);
                    processQueue(context);
                }
            };
            // The lock is released once the task is handed to the pool, and the recursion in both
            // callbacks happens later on whatever thread resolves the task.
            task.enqueueTask(context, callback);
        }
    }

    private Context getContext() throws CommandException {
        // Fails if the context has been garbage collected, and run turns that failure into
        // onFailure.
        Context context = this.contextRef.get();
        if (context == null) {
            throw new CommandException(Application.dh(""));
        }
        return context;
    }

    // Throws unless the argument is present and of exactly the given type.
    private void checkArgumentType(Class<?> type) throws CommandException {
        // The check uses exact class equality, so a subclass or a numeric value given where a
        // Boolean is expected (for example 1 instead of true) is rejected.
        if (this.argument == null) {
            throw new CommandException(this.command + Application.dh("") + type + Application.dh(""));
        } else if (this.argument.getClass() != type) {
            throw new CommandException(this.command + Application.dh("") + type + Application.dh("") + this.argument.getClass().toString());
        }
    }

    private void changePace() throws CommandException {
        checkArgumentType(Boolean.class);

        Context context = getContext();

        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);

        boolean value = (Boolean) this.argument;

        // When the requested pace equals the stored one, nothing is sent to bgGeo and the task
        // simply resolves.
        if (config.getIsMoving() != value) {
            bgGeo.changePace(value, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onFailure(String error) {
                    // Both outcomes resolve through onSuccess, so no failure is logged for this
                    // command.
                    callback.onSuccess();
                }
            });
        } else {
            // Ignore unless value has changed.
            callback.onSuccess();
        }
    }

    private void addGeofence() throws CommandException {
        checkArgumentType(JSONObject.class);

        try {
            // addGeofence's result is not awaited through a callback; success is reported as soon
            // as the call returns.
            BackgroundGeolocation
                    .getInstance(getContext())
                    .addGeofence(CommandTask.buildGeofence((JSONObject) this.argument));
            callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onFailure(new CommandException(e.getMessage()));
        }
    }

    private void addGeofences() throws CommandException {
        checkArgumentType(JSONArray.class);

        JSONArray geofences = (JSONArray) this.argument;
        List<TSGeofence> geofencesList = new ArrayList<TSGeofence>();

        try {
            // The whole list is built first, so one bad entry fails the command before any
            // geofence is submitted.
            for (int n = 0; n < geofences.length(); n++) {
                geofencesList.add(CommandTask.buildGeofence(geofences.getJSONObject(n)));
            }
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onFailure(new CommandException(e.getMessage()));
            // The return is needed because onFailure has already started the next task.
            return;
        }
        BackgroundGeolocation.getInstance(getContext()).addGeofences(geofencesList, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }


    private void removeGeofence() throws CommandException {
        checkArgumentType(String.class);

        Context context = getContext();
        // The exact String type was already checked, so valueOf simply yields the identifier.
        String identifier = String.valueOf(this.argument);

        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        bgGeo.removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                // A removal failure also resolves through onSuccess.
                callback.onSuccess();
            }
        });
    }

    private void removeGeofences() throws CommandException {
        // A missing argument becomes an empty array, which passes the type check and yields an
        // empty identifier list.
        if (this.argument == null) {
            this.argument = new JSONArray();
        }
        checkArgumentType(JSONArray.class);

        List<String> geofencesList = new ArrayList<String>();
        try {
            JSONArray geofences = (JSONArray)this.argument;
            for (int n = 0, len = geofences.length(); n < len; n++) {
                // Entries are converted with toString, so a numeric entry such as 5 is passed as
                // "5".
                geofencesList.add(geofences.get(n).toString());
            }
        } catch (JSONException e) {
            // Thrown rather than reported, so run's catch delivers it through onFailure.
            throw new CommandException(e.getMessage());
        }

        BackgroundGeolocation.getInstance(getContext()).removeGeofences(geofencesList, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    private void updateConfig() throws CommandException {
        checkArgumentType(JSONObject.class);
        // The update is synchronous, so success is reported right after it returns.
        TSConfig.getInstance(getContext()).updateWithJSONObject((JSONObject) this.argument);
        callback.onSuccess();
    }

    private void stop() throws CommandException {
        // The task resolves when stop reports through its callback.
        BackgroundGeolocation.getInstance(getContext()).stop(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    private void uploadLog() throws CommandException {
        checkArgumentType(String.class);
        // The argument is passed on to uploadLog unchanged, together with a fresh SQLQuery from
        // create().
        String url = String.valueOf(this.argument);
        SQLQuery query = SQLQuery.create();

        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    private void destroyLog() throws CommandException {
        // This needs no argument, and the task's result follows destroyLog's callback.
        BackgroundGeolocation.getInstance(getContext()).destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }
}
