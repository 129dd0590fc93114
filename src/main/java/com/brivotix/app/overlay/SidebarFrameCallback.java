/*
 * Choreographer frame hook that passes its captured index, the callback and the frame time in
 * nanoseconds to waitVolumeSliderLayoutRemaining. A Choreographer callback fires once per posting,
 * so any further frames must be posted again.
 */
package com.brivotix.app.overlay;

import android.view.Choreographer;

import callbacks.ActionCallback;

public final class SidebarFrameCallback implements Choreographer.FrameCallback {
    public final int index;
    public final ActionCallback host;

    public SidebarFrameCallback(ActionCallback host, int index) {
        this.index = index;
        this.host = host;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        SidebarOverlayServiceVolumeKt.waitVolumeSliderLayoutRemaining(this.index, this.host, frameTimeNanos);
    }
}
