/*
 * Hands a finished MediaPlayer to the sonification player's completion step. It holds no state, so
 * one instance can serve any number of players.
 */
package com.brivotix.app;

import android.media.MediaPlayer;

public final class SoundCompletionListener implements MediaPlayer.OnCompletionListener {
    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        UiSonificationPlayer.playOgg$lambda$0(mediaPlayer);
    }
}
