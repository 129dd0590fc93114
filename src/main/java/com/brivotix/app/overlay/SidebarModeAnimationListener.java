/*
 * Animator relay shared by three morph animations: the Bluetooth handle (mode 0), download
 * progress (mode 1) and the mindful feed (any other mode). Each frame passes the service, the
 * captured enabled flag and the animator.
 */
package com.brivotix.app.overlay;

import android.animation.ValueAnimator;

import com.brivotix.app.SidebarOverlayService;

public final class SidebarModeAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    // Selects which morph animation receives the frame.
    public final int mode;
    public final SidebarOverlayService service;
    /**
     * Fixed at construction and passed unchanged on every frame; a different value needs a new
     * listener.
     */
    public final boolean enabled;

    public SidebarModeAnimationListener(SidebarOverlayService service, boolean enabled, int mode) {
        this.mode = mode;
        this.service = service;
        this.enabled = enabled;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator va) {
        switch (mode) {
            case 0:
                SidebarOverlayServiceBluetoothHandleKt.onBluetoothHandleMorphFrame(this.service, this.enabled, va);
                return;
            case 1:
                SidebarOverlayServiceDownloadProgressKt.onDownloadProgressMorphFrame(this.service, this.enabled, va);
                return;
            default:
                SidebarOverlayServiceMindfulFeedKt.onMindfulFeedMorphUpdate(this.service, this.enabled, va);
                return;
        }
    }
}
