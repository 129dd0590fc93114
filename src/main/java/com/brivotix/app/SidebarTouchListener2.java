/*
 * Passes each touch event to SidebarOverlayService.onFrameTouch, together with two stored ints,
 * the service and a FrameLayout, and returns its result. A true result tells the view system the
 * event was consumed. The touched view and the stored frame are passed separately, so they need
 * not be the same view.
 */
package com.brivotix.app;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public final class SidebarTouchListener2 implements View.OnTouchListener {
    public final int firstValue;
    public final int secondValue;
    public final SidebarOverlayService service;
    public final FrameLayout frame;

    public SidebarTouchListener2(FrameLayout frameLayout, int i, int i2, SidebarOverlayService sidebarOverlayService) {
        this.firstValue = i;
        this.secondValue = i2;
        this.service = sidebarOverlayService;
        this.frame = frameLayout;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int i = this.firstValue;
        int i2 = this.secondValue;
        SidebarOverlayService sidebarOverlayService = this.service;
        // The two ints keep their constructor order, i before i2, ahead of the service.
        return SidebarOverlayService.onFrameTouch(i, i2, sidebarOverlayService, this.frame, view, motionEvent);
    }
}
