package com.zallevik.util;

import android.media.MediaPlayer;

import com.zallevik.service.analytics.AnalyticsService;

import java.io.IOException;

/**
 * Plays one local song file at a time through a single shared MediaPlayer.
 */
public class AudioPlayer {

    private static MediaPlayer mediaPlayer;

    /**
     * Stops whatever is playing and plays the file at path; a file that cannot be read is only
     * reported to analytics.
     */
    public static void play(String path) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        // reset() is allowed in every state and returns the player to idle for the new source.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            AnalyticsService.exception(e);
        }
    }

    public static void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
    }

    public static boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }
}
