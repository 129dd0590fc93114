/*
 * Touch listener for the counter value that hands each event, with the service and a
 * SidebarCounterTask, to onCounterValueTouch. That function's boolean is returned as is, so it
 * alone decides whether the touch is consumed.
 */
package com.brivotix.app.overlay;

import android.view.MotionEvent;
import android.view.View;

import com.brivotix.app.SidebarOverlayService;

public final class SidebarCounterTouchListener implements View.OnTouchListener {
    public final SidebarOverlayService service;
    public final SidebarCounterTask handler;

    public SidebarCounterTouchListener(SidebarOverlayService service, SidebarCounterTask handler) {
        this.service = service;
        this.handler = handler;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return SidebarOverlayServiceCounterKt.onCounterValueTouch(this.service, this.handler, view, motionEvent);
    }
}
