/*
 * Per-frame listener for two volume animations that also need a float and a view: kind 0 pops in
 * the volume button, and any other value runs the slider's out animation.
 */
package com.brivotix.app.overlay;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brivotix.app.SidebarOverlayService;

public final class VolumeFadeListener implements ValueAnimator.AnimatorUpdateListener {
    public final float alpha;
    public final int kind;
    /**
     * Stored as a plain View and cast according to kind, so kind 0 needs an ImageView and any
     * other kind needs a FrameLayout. A mismatch fails with ClassCastException on the first
     * animation frame.
     */
    public final View view;
    public final SidebarOverlayService service;

    public VolumeFadeListener(SidebarOverlayService sidebarOverlayService, float f, int i, View view) {
        this.kind = i;
        this.view = view;
        this.alpha = f;
        this.service = sidebarOverlayService;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        switch (this.kind) {
            case 0:
                SidebarOverlayServiceVolumeKt.animateVolumeButtonPressPopIn2((ImageView) this.view, this.alpha, this.service, animator);
                return;
            default:
                SidebarOverlayServiceVolumeKt.forwardVolumeSliderOutStartAnimation((FrameLayout) this.view, this.alpha, this.service, animator);
                return;
        }
    }
}
