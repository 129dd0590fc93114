/*
 * Defers one of four static view transitions on the overlay service, each receiving two views, the
 * service and a callback. One constructor takes an explicit mode. The other two fix mode 3 or 0
 * and differ only in parameter order.
 */
package com.brivotix.app;

import android.view.View;

import x5.a_2;

public final class ViewAnimationRunnable implements Runnable {
    /**
     * Mode 0 runs the picker swatch step, 1 the section hide, and 2 the section show. Mode 3 or
     * any other value runs the auto-capture button step.
     */
    public final int mode;
    public final View firstView;
    public final View secondView;
    public final SidebarOverlayService service;
    public final a_2 callback;

    public ViewAnimationRunnable(View view, View view2, SidebarOverlayService sidebarOverlayService, a_2 callback, int mode) {
        this.mode = mode;
        this.firstView = view;
        this.secondView = view2;
        this.service = sidebarOverlayService;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both views and the callback are passed in the same positions for every mode, so the
        // modes differ only in which static step receives them.
        switch (this.mode) {
            case 0:
                SidebarOverlayService.notifyPickerSwatchChanged$lambda$86(this.firstView, this.secondView, this.service, this.callback);
                return;
            case 1:
                SidebarOverlayService.hideSection$lambda$76(this.firstView, this.secondView, this.service, this.callback);
                return;
            case 2:
                SidebarOverlayService.showSection$lambda$73(this.firstView, this.secondView, this.service, this.callback);
                return;
            default:
                SidebarOverlayService.inflateAndShowAutoCaptureButton$lambda$39(this.firstView, this.secondView, this.service, this.callback);
                return;
        }
    }

    /**
     * Fixes mode 3, so run() takes the default branch. Calling the first constructor with mode 3
     * gives the same behaviour.
     */
    public ViewAnimationRunnable(SidebarOverlayService sidebarOverlayService, View view, View view2, a_2 callback) {
        this.mode = 3;
        this.service = sidebarOverlayService;
        this.firstView = view;
        this.secondView = view2;
        this.callback = callback;
    }

    /**
     * Fixes mode 0, the picker swatch step; the callback-first order keeps this overload apart
     * from the one above.
     */
    public ViewAnimationRunnable(a_2 callback, SidebarOverlayService sidebarOverlayService, View view, View view2) {
        this.mode = 0;
        this.callback = callback;
        this.service = sidebarOverlayService;
        this.firstView = view;
        this.secondView = view2;
    }
}
