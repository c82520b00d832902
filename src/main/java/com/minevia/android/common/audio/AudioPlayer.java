/*
 * Wraps one MediaPlayer that plays a single audio source at a time and hands its prepare,
 * completion and error callbacks to a PlaybackListener. play resets the player, prepares the given
 * path synchronously, starts it and remembers the path, which lets isPlayingSpecificAudio report
 * which source is active. pause toggles between pausing and resuming, and stop resets the player
 * only while it is playing. release frees the player and nulls it, after which the null checks
 * make play, pause and stop do nothing.
 */
package com.minevia.android.common.audio;

import android.media.MediaPlayer;
import android.text.TextUtils;

import java.io.IOException;

public class AudioPlayer {

    private MediaPlayer player = new MediaPlayer();
    private PlaybackListener listener;

    private String currentPath;

    public AudioPlayer(PlaybackListener listener) {
        this.listener = listener;
    }

    private void bindListeners() {
        player.setOnPreparedListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnErrorListener(listener);
    }

    public void play(String storePath) {
        if (player != null) {
            player.reset();
            try {
                currentPath = storePath;
                player.setDataSource(storePath);
                player.prepare();
            } catch (IOException e) {
                // When setDataSource or prepare fails, the method returns before start, and
                // currentPath still holds the path that failed.
                e.printStackTrace();
                return;
            }
            player.start();
            bindListeners();
        }
    }

    public void pause() {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.start();
            }
            bindListeners();
        }
    }

    public void stop() {
        if (player != null) {
            if (player.isPlaying()) {
                // A paused player is not reset, so after stop it keeps its source and currentPath.
                player.reset();
                currentPath = null;
            }
            bindListeners();
        }
    }

    public void release() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    public boolean isPlaying() {
        return player != null ? player.isPlaying() : false;
    }

    public void seekTo(int progress) {
        player.seekTo(progress);
    }

    public boolean isPlayingSpecificAudio(String path) {

        // TextUtils.isEmpty keeps equals from running on a null currentPath, which stop sets after
        // a reset.
        return (!TextUtils.isEmpty(currentPath) && this.isPlaying() && currentPath.equals(path));

    }
}
