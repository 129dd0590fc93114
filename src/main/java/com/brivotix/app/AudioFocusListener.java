/*
 * Routes an audio focus change to one of two static handlers. The handler is picked by the mode
 * fixed at construction, and the focus-change code from AudioManager is passed through unaltered.
 */
package com.brivotix.app;

import android.media.AudioManager;

import com.brivotix.app.overlay.SidebarOverlayServiceAudioFlowKt;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final int mode;

    public AudioFocusListener(int i) {
        this.mode = i;
    }

    @Override
    public final void onAudioFocusChange(int i) {
        // Only mode 0 reaches the capture activity's handler; every other value, negatives
        // included, falls to the default branch.
        switch (this.mode) {
            case 0:
                SpeechmaticsCaptureActivity.stopCaptureAndLaunchChat$lambda$1(i);
                break;
            default:
                SidebarOverlayServiceAudioFlowKt.requestTransientMicAudioFocus$lambda$5(i);
                break;
        }
    }
}
