/*
 * Shows a long toast with a title and a message when run.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows an error's title and message to the user; posted on the main looper.
 */
public class ErrorNotifier implements Runnable {
    private final Context context;
    private final String title;
    private final String message;

    public ErrorNotifier(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        // The title and message are joined with a newline. Toast needs a thread with a Looper, so
        // run must execute on one, such as the main thread.
        Toast.makeText(context, title + "\n" + message, Toast.LENGTH_LONG).show();
    }
}
