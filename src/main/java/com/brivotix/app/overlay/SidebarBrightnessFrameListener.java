/*
 * Relays every animation frame to onBrightnessFillAnimationUpdate, supplying the service, a view,
 * its FrameLayout.LayoutParams and two integers fixed at construction.
 */
package com.brivotix.app.overlay;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.FrameLayout;

import com.brivotix.app.SidebarOverlayService;

public final class SidebarBrightnessFrameListener implements ValueAnimator.AnimatorUpdateListener {
    public final SidebarOverlayService service;
    public final View view;
    public final FrameLayout.LayoutParams params;
    public final int span;
    public final int offset;

    /**
     * The constructor takes offset before span, and the forwarded call passes offset first and
     * span fifth. Both are ints, so a swapped argument still compiles and only shows up as a wrong
     * fill.
     */
    public SidebarBrightnessFrameListener(SidebarOverlayService service, View view, FrameLayout.LayoutParams params, int offset, int span) {
        this.offset = offset;
        this.params = params;
        this.view = view;
        this.service = service;
        this.span = span;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        SidebarOverlayServiceBrightnessKt.onBrightnessFillAnimationUpdate(this.offset, this.params, this.view, this.service, this.span, animator);
    }
}
