package com.minevia.android.common.audio;

import android.media.MediaPlayer;

/**
 * Listeners take the MediaPlayer callbacks, or the playback-state callbacks that those hand on to
 * (a finished playback calls onPlaybackCompleted). Errors default to resetting the player.
 */
public abstract class PlaybackListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer
    .OnPreparedListener {

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        onPlaybackStarted();
    }

    public void onPlaybackStarted() {
    }

    public void onPlaybackPaused() {
    }

    public void onPlaybackResumed() {
    }

    public void onPlaybackStopped() {
    }

    public void onPlaybackCompleted() {
    }

    public void onPlaybackError() {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.reset();
        onPlaybackError();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion().
        return true;
    }

}
