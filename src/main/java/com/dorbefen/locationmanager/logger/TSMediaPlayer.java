/*
 * Plays a raw sound resource whose name the caller passes, only while the config's debug flag is
 * on. Each call makes its own MediaPlayer, and the player releases itself when it finishes.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

import com.dorbefen.locationmanager.adapter.TSConfig;

/**
 * Plays the app's debug sounds: raw resources named after the event.
 */
public class TSMediaPlayer {
    private static final TSMediaPlayer instance = new TSMediaPlayer();

    public static TSMediaPlayer getInstance() {
        return instance;
    }

    public void debug(Context context, String name) {
        if (!TSConfig.getInstance(context).getDebug()) {
            return;
        }
        // getIdentifier returns 0 when no raw resource has that name. That case ends quietly with
        // no sound.
        int resourceId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (resourceId == 0) {
            return;
        }
        // MediaPlayer.create returns null if the resource cannot be prepared, so the null check
        // skips playback rather than throwing.
        MediaPlayer player = MediaPlayer.create(context, resourceId);
        if (player != null) {
            // Releasing on completion frees each player without keeping a reference. A sound that
            // never completes keeps its player.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
            player.start();
        }
    }
}
