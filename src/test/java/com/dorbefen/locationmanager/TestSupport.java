/*
 * Helpers shared by the Robolectric tests. await polls a condition while pool threads work. logged
 * searches Robolectric's captured log. sendEnter delivers a fake geofence ENTER broadcast and runs
 * the main looper so the receiver handles it. Server is a local HTTP endpoint that records each
 * request body and answers with a settable status.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.dorbefen.locationmanager.geofence.GeofenceBroadcastReceiver;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowLog;

public class TestSupport {
    /** Waits, at most ten seconds, for the background pool to bring the condition about. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // The condition is tested before the deadline, so a condition that turns true just at
            // the deadline still passes. After 10 s the assertion fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /**
     * level is an android.util.Log priority such as Log.ERROR, and text is matched as a substring
     * of the message.
     */
    public static boolean logged(int level, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == level && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Sends Play services' intent for an ENTER of the given geofences to the receiver, as a device does. */
    public static void sendEnter(Context context, String... identifiers) {
        ArrayList<byte[]> geofences = new ArrayList<byte[]>();
        for (String id : identifiers) {
            Geofence geofence = new Geofence.Builder().setRequestId(id).setCircularRegion(45.5, -73.6, 200)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
            // Each geofence is written to a Parcel and kept as its marshalled bytes. The geofence
            // list extra carries byte arrays, not Geofence objects.
            Parcel parcel = Parcel.obtain();
            ((Parcelable) geofence).writeToParcel(parcel, 0);
            geofences.add(parcel.marshall());
            parcel.recycle();
        }
        // The triggering location is the centre of the geofences, with the current time.
        Location location = new Location("gps");
        location.setLatitude(45.5);
        location.setLongitude(-73.6);
        location.setTime(System.currentTimeMillis());
        // The explicit component sends the broadcast only to GeofenceBroadcastReceiver, not to
        // every receiver.
        context.sendBroadcast(new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location)
                .setComponent(new ComponentName(context, GeofenceBroadcastReceiver.class)));
        // Robolectric delivers the broadcast on the main looper, so nothing is received until it
        // is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's server on 127.0.0.1: keeps each body it receives and answers with {@code status}. */
    public static class Server {
        /**
         * Bodies are added on the server's thread and read by the test thread, hence a concurrent
         * list. status is volatile for the same reason.
         */
        public final List<String> bodies = new CopyOnWriteArrayList<String>();
        public volatile int status = 200;
        private final HttpServer server;

        public Server() throws Exception {
            // Port 0 lets the system choose a free port; url() reads back the real one.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // A length of -1 sends the status with no response body.
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            });
            server.start();
        }

        public String url() {
            // The "/" context accepts every path, so the "/locations" path only shapes the URL.
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/locations";
        }

        public void stop() {
            server.stop(0);
        }
    }
}
