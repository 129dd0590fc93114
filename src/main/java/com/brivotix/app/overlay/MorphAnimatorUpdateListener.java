/*
 * Animator update listener that, on every animation frame, passes the service, a top and a bottom
 * view and the running ValueAnimator to one of two morph update functions. The mode is fixed at
 * construction, so one listener drives a single direction for the animator's whole run.
 */
package com.brivotix.app.overlay;

import android.animation.ValueAnimator;
import android.view.View;

import com.brivotix.app.SidebarOverlayService;

public final class MorphAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    // Selects which morph update onAnimationUpdate forwards to.
    public final int mode;
    public final SidebarOverlayService service;
    public final View topView;
    public final View bottomView;

    public MorphAnimatorUpdateListener(SidebarOverlayService service, View topView, View bottomView, int mode) {
        this.mode = mode;
        this.service = service;
        this.topView = topView;
        this.bottomView = bottomView;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Mode 0 calls onNewDockExpandOutMorphUpdate; any other value, negatives included, calls
        // onNewDockExpandInMorphUpdate.
        switch (this.mode) {
            case 0:
                SidebarOverlayServiceNewDockMorphKt.onNewDockExpandOutMorphUpdate(this.service, this.topView, this.bottomView, valueAnimator);
                return;
            default:
                SidebarOverlayServiceNewDockMorphKt.onNewDockExpandInMorphUpdate(this.service, this.topView, this.bottomView, valueAnimator);
                return;
        }
    }
}
