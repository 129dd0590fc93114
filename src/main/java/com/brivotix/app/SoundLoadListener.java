/*
 * Keeps a sound id and a volume. When SoundPool finishes loading a sample, it passes them to the
 * player with the pool, sample id and load status.
 */
package com.brivotix.app;

import android.media.SoundPool;

public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    public final int soundId;
    public final float volume;

    public SoundLoadListener(int soundId, float Volume) {
        this.soundId = soundId;
        this.volume = Volume;
    }

    @Override
    public final void onLoadComplete(SoundPool Pool, int sampleId, int status) {
        // Status is passed on unchecked; SoundPool reports 0 for a successful load.
        UiSonificationPlayer.playOgg$lambda$2(this.soundId, this.volume, Pool, sampleId, status);
    }
}
