/*
 * Drives GeofenceBroadcastReceiver end to end. Each test registers a "home" geofence, points the
 * config at a local server and fires ENTER broadcasts. It then checks the events posted on
 * EventBus, the records in LocationDAO, the sync requests the server receives and the background
 * task's wake lock.
 */
package com.dorbefen.locationmanager.geofence;

import static com.dorbefen.locationmanager.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.location.TSLocation;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeofenceBroadcastReceiverTest {
    /**
     * Collects what the receiver posts on the default EventBus. The lists are concurrent because
     * events may be posted from pool threads.
     */
    public static class Subscriber {
        final List<TSLocation> locations = new CopyOnWriteArrayList<TSLocation>();
        final List<GeofenceEvent> geofenceEvents = new CopyOnWriteArrayList<GeofenceEvent>();

        @Subscribe
        public void onLocation(TSLocation location) {
            locations.add(location);
        }

        @Subscribe
        public void onGeofence(GeofenceEvent event) {
            geofenceEvents.add(event);
        }
    }

    /**
     * Registered only in the permission test, so PersistEvents in other tests go unrecorded.
     */
    public static class PersistSubscriber {
        final List<PersistEvent> events = new CopyOnWriteArrayList<PersistEvent>();

        @Subscribe
        public void onPersist(PersistEvent event) {
            events.add(event);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Subscriber subscriber = new Subscriber();
    private final TSConfig config = TSConfig.getInstance(app);
    private TestSupport.Server server;

    @Before
    public void setUp() throws Exception {
        // A new server per test, so bodies counts start at zero in each test.
        server = new TestSupport.Server();
        // Sets the sync URL and automatic syncing on; tests that need no sync turn autoSync off
        // again.
        config.updateWithJSONObject(new JSONObject().put("url", server.url()).put("autoSync", true));
        // The centre and radius match the location TestSupport.sendEnter sends, so the trigger
        // lies inside "home".
        TSGeofence home = new TSGeofence.Builder().setIdentifier("home").setLatitude(45.5).setLongitude(-73.6)
                .setRadius(200).setNotifyOnEntry(true).build();
        BackgroundGeolocation.getInstance(app).addGeofences(Collections.singletonList(home), new TSCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(String error) {
                throw new AssertionError(error);
            }
        });
        // Registered after the geofence is added, so only events from the test's own broadcasts
        // are collected.
        EventBus.getDefault().register(subscriber);
    }

    @After
    public void tearDown() throws Exception {
        // Waits for the background task to end before the subscriber is removed and the server
        // stopped, so no sync is still running against a stopped server.
        awaitTaskEnd();
        EventBus.getDefault().unregister(subscriber);
        server.stop();
    }

    /** Sends an ENTER of "home" and "nowhere" and waits for its GeofenceEvent. */
    private void sendEnter() throws Exception {
        // Counts from the current size, so repeated calls each wait for one more event.
        final int expected = subscriber.geofenceEvents.size() + 1;
        TestSupport.sendEnter(app, "home", "nowhere");
        await(() -> subscriber.geofenceEvents.size() == expected);
    }

    private int stored() throws Exception {
        return LocationDAO.getInstance(app).all().size();
    }

    /** Runs the main looper a second at a time until the background task has ended. */
    private void awaitTaskEnd() throws Exception {
        await(() -> {
            // Idling the main looper one second at a time lets delayed main-thread work run until
            // the task ends and its wake lock is released.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !ShadowPowerManager.getLatestWakeLock().isHeld();
        });
    }

    @Test
    public void enterIsPostedStoredAndSynced() throws Exception {
        sendEnter();
        // ENTER is sent for "home" and "nowhere", but only "home" was added; the test expects
        // exactly one location and one event, for "home".
        assertEquals(1, subscriber.locations.size());
        assertEquals(1, subscriber.geofenceEvents.size());
        JSONObject event = subscriber.geofenceEvents.get(0).toJson();
        assertEquals("home", event.getString("identifier"));
        assertEquals("ENTER", event.getString("action"));

        // The record is expected to be deleted from the store once the server has accepted it.
        await(() -> server.bodies.size() == 1 && stored() == 0);
        // The request body is a JSON object whose "location" array holds the records. Each record
        // carries its geofence identifier and action.
        JSONObject record = new JSONObject(server.bodies.get(0)).getJSONArray("location").getJSONObject(0);
        assertEquals("home", record.getJSONObject("geofence").getString("identifier"));
        assertEquals("ENTER", record.getJSONObject("geofence").getString("action"));
    }

    @Test
    public void recordStaysWhenNotSynced() throws Exception {
        // With autoSync off the record must stay stored and no request is made.
        config.updateWithJSONObject(new JSONObject().put("autoSync", false));
        sendEnter();
        // Right after the event the task still holds the wake lock. One second of main looper time
        // ends it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, stored());

        config.updateWithJSONObject(new JSONObject().put("autoSync", true));
        // Status 500 makes the sync fail.
        server.status = 500;
        sendEnter();
        awaitTaskEnd();
        // One request was sent, and the failed sync removed nothing, so both records remain.
        assertEquals(1, server.bodies.size());
        assertEquals(2, stored());
    }

    @Test
    public void persistEventGoesToTheAppWithLocationPermissionOnly() throws Exception {
        PersistSubscriber persistSubscriber = new PersistSubscriber();
        EventBus.getDefault().register(persistSubscriber);
        try {
            // params set in the config are expected to come back in the PersistEvent.
            config.updateWithJSONObject(new JSONObject().put("params", new JSONObject().put("user", "ann")));
            // Fine location is granted so the app counts as having location permission.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            sendEnter();
            assertEquals(1, persistSubscriber.events.size());
            assertEquals("ann", persistSubscriber.events.get(0).getParams().getString("user"));
            assertEquals("home", persistSubscriber.events.get(0).getLocation().toJson().getJSONObject("geofence").getString("identifier"));
            // When the persist event goes to the app, the record is not stored.
            assertEquals(0, stored());

            // With the permission denied, the next ENTER must post no further PersistEvent.
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            sendEnter();
            assertEquals(1, persistSubscriber.events.size());
        } finally {
            EventBus.getDefault().unregister(persistSubscriber);
        }
    }
}
