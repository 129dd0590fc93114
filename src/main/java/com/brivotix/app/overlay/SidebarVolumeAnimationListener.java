/*
 * Per-frame relay for the volume mixer fill animation. It hands seven captured values and the
 * current animator to runOnVolumeMixerFillAnimationUpdate.
 */
package com.brivotix.app.overlay;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.FrameLayout;

import com.brivotix.app.SidebarOverlayService;

public final class SidebarVolumeAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final SidebarOverlayService service;
    public final View view;
    /**
     * A captured animator kept apart from the one passed to each frame; both reach the update
     * function as separate arguments, and they need not be the same object.
     */
    public final ValueAnimator animator;
    public final FrameLayout.LayoutParams layoutParams;
    public final float startValue;
    public final FrameLayout frame;
    public final float endValue;

    /**
     * startValue and endValue are both floats in different positions, and they are forwarded in
     * the constructor's order. Swapping them compiles and reverses the fill.
     */
    public SidebarVolumeAnimationListener(SidebarOverlayService service, View view, ValueAnimator animator, FrameLayout.LayoutParams layoutParams, float startValue, FrameLayout frame, float endValue) {
        this.service = service;
        this.view = view;
        this.animator = animator;
        this.layoutParams = layoutParams;
        this.startValue = startValue;
        this.frame = frame;
        this.endValue = endValue;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator anim) {
        SidebarOverlayServiceVolumeKt.runOnVolumeMixerFillAnimationUpdate(this.service, this.view, this.animator, this.layoutParams, this.startValue, this.frame, this.endValue, anim);
    }
}
