/*
 * Logs each message to android.util.Log and keeps a time-ordered copy in a static in-memory deque.
 * The deque is bounded by level and age. Logger is the way in; every read or change of the deque
 * and its two settings is synchronized on the deque. uploadLog copies the selection under that
 * lock, then POSTs it on the shared thread pool and reports the HTTP result to a callback. error,
 * warn, header and boxRow only build strings and log nothing.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;

import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The library's log: written to android.util.Log and kept in memory, to be uploaded or cleared.
 */
public class TSLog {
    private static final String TAG = "TSLocationManager";
    private static final String LINE = "════════════════════════════════════════════════";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    // Ranks: 1 error, 2 warn, 3 info, 4 debug; an entry is kept while its rank is at most the log level.
    private static int logLevel = 5;
    /**
     * Age limit in days for kept entries; it is applied only when a new entry is kept, so lowering
     * it trims nothing until the next log call.
     */
    private static int maxHistoryDays = 3;
    private static final ArrayDeque<Entry> entries = new ArrayDeque<Entry>();

    public static final Logger logger = new Logger();

    private static class Entry {
        final long time;
        final String level;
        final String text;

        Entry(long time, String level, String text) {
            this.time = time;
            this.level = level;
            this.text = text;
        }
    }

    public static class Logger {
        public void debug(String message) {
            Log.d(TAG, message);
            keep(4, "DEBUG", message);
        }

        public void info(String message) {
            Log.i(TAG, message);
            keep(3, "INFO", message);
        }

        public void warn(String message) {
            Log.w(TAG, message);
            keep(2, "WARN", message);
        }

        public void error(String message) {
            Log.e(TAG, message);
            keep(1, "ERROR", message);
        }

        public void error(String message, Throwable error) {
            Log.e(TAG, message, error);
            keep(1, "ERROR", message + "\n" + Log.getStackTraceString(error));
        }
    }

    /**
     * The rank test is made inside the lock, so a concurrent setLogLevel is seen in full or not at
     * all. Each kept message first evicts expired entries from the head.
     */
    private static void keep(int rank, String level, String text) {
        long now = System.currentTimeMillis();
        synchronized (entries) {
            if (rank > logLevel) {
                return;
            }
            // Entries are kept in time order: the expired ones are at the head.
            while (!entries.isEmpty() && entries.peekFirst().time < now - maxHistoryDays * DAY_MS) {
                // Example: with maxHistoryDays 3 the cutoff is now minus 259,200,000 ms. Any entry
                // older than that is dropped, and the loop stops at the first newer one.
                entries.pollFirst();
            }
            entries.add(new Entry(now, level, text));
        }
    }

    public static void setLogLevel(int level) {
        synchronized (entries) {
            logLevel = level;
        }
    }

    public static void setMaxHistory(int days) {
        synchronized (entries) {
            maxHistoryDays = days;
        }
    }

    public static void clear() {
        synchronized (entries) {
            entries.clear();
        }
    }

    public static String error(String message) {
        return "‼️ " + message;
    }

    public static String warn(String message) {
        return "⚠️ " + message;
    }

    /**
     * header("Start") gives a newline, a top border, "║ Start" and a divider, each on its own
     * line. boxRow lines are meant to follow it.
     */
    public static String header(String title) {
        return "\n╔" + LINE + "\n║ " + title + "\n╠" + LINE + "\n";
    }

    public static String boxRow(String text) {
        return "╟─ " + text + "\n";
    }

    /**
     * POSTs the kept entries that the query selects to the url, as a JSON array.
     */
    public static void uploadLog(Context context, final String url, final SQLQuery query, final TSCallback callback) {
        // Returns at once; selection, POST and callback all run on a pool thread, so the callback
        // is not on the caller's thread.
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray logs = new JSONArray();
                    synchronized (entries) {
                        for (Entry entry : entries) {
                            // Start and end are both inclusive. A negative limit means no limit.
                            // Otherwise the oldest matches win: with limit 2 and five matches, the
                            // first two in time order are sent.
                            if (entry.time >= query.start && entry.time <= query.end
                                    && (query.limit < 0 || logs.length() < query.limit)) {
                                logs.put(new JSONObject().put("timestamp", entry.time).put("level", entry.level).put("message", entry.text));
                            }
                        }
                    }
                    int status = BackgroundGeolocation.post(url, logs.toString());
                    // Integer division makes every status from 200 to 299 a success. For example,
                    // 204 / 100 is 2.
                    if (status / 100 == 2) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure("HTTP status " + status);
                    }
                } catch (Exception e) {
                    // String.valueOf turns a null exception message into the text "null", so
                    // onFailure never gets null.
                    callback.onFailure(String.valueOf(e.getMessage()));
                }
            }
        });
    }
}
