package com.dorbefen.locationmanager;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowLog;

public class TestSupport {
    /** Waits, at most ten seconds, for the background pool to bring the condition about. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    public static boolean logged(int level, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == level && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The app's server on 127.0.0.1: keeps each body it receives and answers with {@code status}. */
    public static class Server {
        public final List<String> bodies = new CopyOnWriteArrayList<String>();
        public volatile int status = 200;
        private final HttpServer server;

        public Server() throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            });
            server.start();
        }

        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/locations";
        }

        public void stop() {
            server.stop(0);
        }
    }
}
