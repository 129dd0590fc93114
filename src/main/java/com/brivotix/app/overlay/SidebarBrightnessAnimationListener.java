/*
 * Forwards each frame of a ValueAnimator to onStripWidthAnimated, along with a view, a float start
 * value and an int target captured at construction, so the animator needs no other reference to
 * this state.
 */
package com.brivotix.app.overlay;

import android.animation.ValueAnimator;
import android.view.View;

public final class SidebarBrightnessAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final View view;
    public final float startValue;
    public final int target;

    public SidebarBrightnessAnimationListener(View view, float startValue, int target) {
        this.view = view;
        this.startValue = startValue;
        this.target = target;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        SidebarOverlayServiceBrightnessKt.onStripWidthAnimated(this.view, this.startValue, this.target, animator);
    }
}
