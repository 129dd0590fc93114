/*
 * Per-frame relay for a coin-flip rotation animator. It captures the image, an active flag and two
 * drawables, and passes them with the service and the animator to updateCoinFaceOnRotation, which
 * receives both faces on every frame.
 */
package com.brivotix.app.overlay;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.brivotix.app.SidebarOverlayService;

public final class SidebarCoinFlipAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final SidebarOverlayService service;
    public final ImageView image;
    /**
     * Passed through unchanged on every frame; the listener never changes it.
     */
    public final boolean active;
    public final Drawable onDrawable;
    public final Drawable offDrawable;

    public SidebarCoinFlipAnimationListener(SidebarOverlayService service, ImageView image, boolean active, Drawable onDrawable, Drawable offDrawable) {
        this.image = image;
        this.active = active;
        this.onDrawable = onDrawable;
        this.offDrawable = offDrawable;
        this.service = service;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator anim) {
        SidebarOverlayServiceCoinFlipKt.updateCoinFaceOnRotation(this.image, this.active, this.onDrawable, this.offDrawable, this.service, anim);
    }
}
