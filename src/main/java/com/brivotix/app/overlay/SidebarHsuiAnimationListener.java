/*
 * Per-frame relay shared by the two shell animations and the volume slider's out animation. Each
 * one is called with the captured view, the service and the animator.
 */
package com.brivotix.app.overlay;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.FrameLayout;

import com.brivotix.app.SidebarOverlayService;

public final class SidebarHsuiAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final View view;
    public final SidebarOverlayService service;

    /**
     * The container form is fixed to mode 2, so the volume branch's FrameLayout cast always
     * succeeds for objects built through it.
     */
    public SidebarHsuiAnimationListener(FrameLayout container, SidebarOverlayService service) {
        mode = 2;
        this.view = container;
        this.service = service;
    }

    public SidebarHsuiAnimationListener(SidebarOverlayService service, View shell, int mode) {
        this.mode = mode;
        this.service = service;
        this.view = shell;
    }

    // Selects which animation receives the frame.
    public final int mode;

    @Override
    public void onAnimationUpdate(ValueAnimator anim) {
        // Mode 0 drives the shell expand-out and 1 drives the expand-in. Any other value runs the
        // volume slider update, so the three-argument constructor with mode 2 or higher also needs
        // a FrameLayout as its view.
        switch (mode) {
            case 0:
                SidebarOverlayServiceHsuiUnifiedShellKt.expandOutAnimatorUpdate(this.view, this.service, anim);
                return;
            case 1:
                SidebarOverlayServiceHsuiUnifiedShellKt.expandInAnimatorUpdate(this.view, this.service, anim);
                return;
            default:
                SidebarOverlayServiceVolumeKt.runVolumeSliderOutAnimationUpdate((FrameLayout) this.view, this.service, anim);
                return;
        }
    }
}
