package com.minevia.android.common.audio;

import android.media.MediaPlayer;

/**
 * Subclasses must handle completion and preparation. Errors default to resetting the player.
 */
public abstract class PlaybackListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer
    .OnPreparedListener {

    @Override
    public abstract void onCompletion(MediaPlayer mp);

    @Override
    public abstract void onPrepared(MediaPlayer mp);

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.reset();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion().
        return true;
    }

}
