/*
 * Forwards a MediaPlayer error with its what and extra codes. The returned boolean decides whether
 * Android also calls the completion listener (false) or not (true).
 */
package com.brivotix.app;

import android.media.MediaPlayer;

public final class SoundErrorListener implements MediaPlayer.OnErrorListener {
    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        return UiSonificationPlayer.playOgg$lambda$1(mediaPlayer, what, extra);
    }
}
