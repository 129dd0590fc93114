/*
 * Drives the volume mixer fill height from an animation. On each frame, onAnimationUpdate passes
 * the service, a view, a stored animator, the layout params to change and a multiplier to
 * updateVolumeMixerFillHeight.
 */
package com.brivotix.app.overlay;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.FrameLayout;

import com.brivotix.app.SidebarOverlayService;

public final class ValueAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final ValueAnimator anim;
    public final float multiplier;
    /**
     * The same LayoutParams instance is held across frames, so every update works on that one
     * object.
     */
    public final FrameLayout.LayoutParams paramsAnimTarget;
    public final SidebarOverlayService service;
    public final View view;

    public ValueAnimationListener(SidebarOverlayService sidebarOverlayService, View view, ValueAnimator valueAnimator, FrameLayout.LayoutParams layoutParams, float f) {
        this.service = sidebarOverlayService;
        this.view = view;
        this.anim = valueAnimator;
        this.paramsAnimTarget = layoutParams;
        this.multiplier = f;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Both the animator captured at construction and the one reporting this frame are passed;
        // the callee decides which one it reads.
        SidebarOverlayServiceVolumeKt.updateVolumeMixerFillHeight(this.service, this.view, this.anim, this.paramsAnimTarget, this.multiplier, valueAnimator);
    }
}
