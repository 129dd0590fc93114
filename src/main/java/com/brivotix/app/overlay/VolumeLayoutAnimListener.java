/*
 * Applies animation frames to a volume-slider FrameLayout: kind 0 updates its fill width, and any
 * other value runs finishVolumeSliderWindowIn. No service is held; each frame passes only the
 * layout and the animator.
 */
package com.brivotix.app.overlay;

import android.animation.ValueAnimator;
import android.widget.FrameLayout;

public final class VolumeLayoutAnimListener implements ValueAnimator.AnimatorUpdateListener {
    public final FrameLayout layout;
    public final int kind;

    public VolumeLayoutAnimListener(FrameLayout frameLayout, int i) {
        this.kind = i;
        this.layout = frameLayout;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        switch (this.kind) {
            case 0:
                SidebarOverlayServiceVolumeKt.updateVolumeSliderFillWidth(this.layout, animator);
                return;
            default:
                SidebarOverlayServiceVolumeKt.finishVolumeSliderWindowIn(this.layout, animator);
                return;
        }
    }
}
