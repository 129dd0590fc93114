/*
 * One touch-listener type serves four overlay docks, and the kind code picks the handler. The
 * handler receives the service, the view and the event, and its boolean result is returned
 * unchanged, so it decides whether the touch is consumed.
 */
package com.brivotix.app.overlay;

import android.view.MotionEvent;
import android.view.View;

import com.brivotix.app.SidebarOverlayService;

public final class TouchDispatchListener implements View.OnTouchListener {
    public final int kind;
    public final SidebarOverlayService service;

    public TouchDispatchListener(SidebarOverlayService sidebarOverlayService, int i) {
        this.kind = i;
        this.service = sidebarOverlayService;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // 0 is the app library dock, 1 the compass dock and 2 the media top dock; 3 and every
        // other value go to the gesture-exclusion handler.
        switch (this.kind) {
            case 0:
                return SidebarOverlayServiceAppLibraryKt.onAppLibraryDockTouch(this.service, view, motionEvent);
            case 1:
                return SidebarOverlayServiceCompassKt.onCompassDockTouch(this.service, view, motionEvent);
            case 2:
                return SidebarOverlayServiceMediaCutoutKt.onMediaTopDockTouch(this.service, view, motionEvent);
            default:
                return SidebarOverlayServiceScuttleRunKt.gestureExclusionTouch(this.service, view, motionEvent);
        }
    }
}
