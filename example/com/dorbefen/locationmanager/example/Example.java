/*
 * Drives the library end to end under Robolectric. It points the config at a local test server,
 * stores two geofences, simulates entering one and prints what the server received. It then queues
 * commands and prints the tracking state and the errors logged. The config is written first so
 * that later reads of url and params see the test server. Between the geofence entry and the end
 * of the run the instance is registered on the default EventBus, so its two @Subscribe methods
 * print any TSLocation or GeofenceEvent posted meanwhile.
 */
package com.dorbefen.locationmanager.example;

import static com.dorbefen.locationmanager.TestSupport.await;
import static com.dorbefen.locationmanager.TestSupport.logged;

import android.app.Application;
import android.util.Log;

import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.command.CommandTask;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.settings.SettingsStore;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * An app's use of the library, with Robolectric as the Android host doing the device's part.
 * Run it with: mvn -B -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * EventBus picks this method by its parameter type and calls it only while this instance is
     * registered.
     */
    @Subscribe
    public void onLocation(TSLocation location) throws Exception {
        System.out.println("EventBus TSLocation: " + location.toJson());
    }

    @Subscribe
    public void onGeofence(GeofenceEvent event) throws Exception {
        System.out.println("EventBus GeofenceEvent: " + event.toJson());
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final TestSupport.Server server = new TestSupport.Server();
        TSConfig config = TSConfig.getInstance(app);
        // Both keys are merged over the defaults and saved; because the merge is one level deep,
        // params replaces any earlier params object whole.
        config.updateWithJSONObject(new JSONObject().put("url", server.url()).put("params", new JSONObject().put("device", "example")));

        // build() checks the identifier, radius and position and throws TSGeofence.Exception on
        // bad input, which run() lets propagate and fail the test.
        TSGeofence home = new TSGeofence.Builder().setIdentifier("home").setLatitude(45.5).setLongitude(-73.6).setRadius(200).setNotifyOnEntry(true).build();
        TSGeofence work = new TSGeofence.Builder().setIdentifier("work").setLatitude(45.51).setLongitude(-73.55).setRadius(150).setNotifyOnExit(true).build();
        // addGeofences calls this callback on this thread before returning, and stops at the first
        // geofence that fails to store.
        BackgroundGeolocation.getInstance(app).addGeofences(Arrays.asList(home, work), new TSCallback() {
            @Override
            public void onSuccess() {
                System.out.println("Stored geofences home and work");
            }

            @Override
            public void onFailure(String error) {
                System.out.println("Failed to store geofences: " + error);
            }
        });

        // Registered before the entry is sent, so events it triggers can reach the subscriber
        // methods.
        EventBus.getDefault().register(this);
        TestSupport.sendEnter(app, "home");
        // Blocks until the test server has recorded at least one request body.
        await(() -> !server.bodies.isEmpty());
        for (String body : server.bodies) {
            System.out.println("Server received: " + body);
        }

        config.setEnabled(true);
        // After queuing the batch, wait until TestSupport.logged reports an ERROR-level entry for
        // changePace.
        CommandTask.enqueue(app, new JSONArray("[[\"\"], [\"changePace\", true]]"));
        await(() -> logged(Log.ERROR, "changePace"));
        // getEnabled reads the in-memory merged value, so it shows any change made to TSConfig by
        // this point.
        System.out.println("Tracking on after the commands: " + config.getEnabled());
        // ShadowLog captures android.util.Log calls; only the ERROR-level items are printed.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.ERROR) {
                System.out.println("Logged error: " + item.msg);
            }
        }

        System.out.println("SettingsStore.hasValidLicense: " + SettingsStore.hasValidLicense(app));
        // Unregistered so this instance gets no events after the run, then the server is stopped.
        EventBus.getDefault().unregister(this);
        server.stop();
    }
}
