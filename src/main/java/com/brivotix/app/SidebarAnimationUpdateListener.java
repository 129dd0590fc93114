/*
 * Serves as the animator update listener for two different animations, chosen by constructor. Kind
 * 0 drives a View through SidebarOverlayService.onViewAnimationUpdate. Kind 1 drives a volume
 * slider stream through volumeMixerFillAnimationUpdate. On every frame, both receive the two
 * floats saved at construction and the animator itself.
 */
package com.brivotix.app;

import android.animation.ValueAnimator;
import android.view.View;

import com.brivotix.app.overlay.SidebarOverlayServiceVolumeKt;
import com.brivotix.app.overlay.VolumeSliderStreamKind;

public final class SidebarAnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final float firstValue;
    public final float secondValue;
    public final SidebarOverlayService service;
    public final Object target;

    public SidebarAnimationUpdateListener(View view, float f, float f2, SidebarOverlayService sidebarOverlayService) {
        this.kind = 0;
        this.target = view;
        this.firstValue = f;
        this.secondValue = f2;
        this.service = sidebarOverlayService;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (this.kind) {
            case 0:
                // Argument order differs between the branches. Here the view comes first and the
                // service last. The volume branch takes the stream kind, then the service, then
                // the two floats.
                SidebarOverlayService.onViewAnimationUpdate((View) this.target, this.firstValue, this.secondValue, this.service, valueAnimator);
                break;
            default:
                SidebarOverlayServiceVolumeKt.volumeMixerFillAnimationUpdate((VolumeSliderStreamKind) this.target, this.service, this.firstValue, this.secondValue, valueAnimator);
                break;
        }
    }

    /**
     * Fixes kind to 1, so the target is used as a VolumeSliderStreamKind.
     */
    public SidebarAnimationUpdateListener(VolumeSliderStreamKind volumeSliderStreamKind, SidebarOverlayService sidebarOverlayService, float f, float f2) {
        this.kind = 1;
        this.target = volumeSliderStreamKind;
        this.service = sidebarOverlayService;
        this.firstValue = f;
        this.secondValue = f2;
    }
}
