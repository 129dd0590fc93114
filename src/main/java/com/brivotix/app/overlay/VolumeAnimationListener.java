/*
 * Forwards volume animation frames to one of two service helpers chosen at construction: kind 0
 * applies the button press push, and any other value drives the slider expansion. Each update
 * passes only the service and the animator reporting the frame.
 */
package com.brivotix.app.overlay;

import android.animation.ValueAnimator;

import com.brivotix.app.SidebarOverlayService;

public final class VolumeAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final SidebarOverlayService service;

    public VolumeAnimationListener(SidebarOverlayService sidebarOverlayService, int i) {
        this.kind = i;
        this.service = sidebarOverlayService;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        switch (this.kind) {
            case 0:
                SidebarOverlayServiceVolumeKt.updateVolumeButtonPressPush(this.service, animator);
                return;
            default:
                SidebarOverlayServiceVolumeKt.forwardSetVolumeSliderExpanded(this.service, animator);
                return;
        }
    }
}
