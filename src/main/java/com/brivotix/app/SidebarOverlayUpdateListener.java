/*
 * Animator update listener whose target type depends on kind. Kind 0 casts the target to
 * EdgeBlurRingHost and calls onEdgeBlurRingUpdate. Any other kind casts it to
 * SidebarOverlayService and calls onServiceAnimationUpdate. Each frame's ValueAnimator is passed
 * through unchanged.
 */
package com.brivotix.app;

import android.animation.ValueAnimator;

public final class SidebarOverlayUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final Object target;

    public SidebarOverlayUpdateListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (this.kind) {
            case 0:
                SidebarOverlayService.onEdgeBlurRingUpdate((EdgeBlurRingHost) this.target, valueAnimator);
                break;
            default:
                SidebarOverlayService.onServiceAnimationUpdate((SidebarOverlayService) this.target, valueAnimator);
                break;
        }
    }
}
