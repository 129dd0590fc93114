/*
 * Bridges touch events on the color picker's saturation gradient canvas to a static handler,
 * supplying the owning service and the canvas object along with the view and event.
 */
package com.brivotix.app;

import android.view.MotionEvent;
import android.view.View;

public final class GradCanvasTouchListener implements View.OnTouchListener {
    public final SidebarOverlayService service;
    public final SidebarOverlayService$showColorPickerOverlay$gradCanvas$1 gradCanvas;

    public GradCanvasTouchListener(SidebarOverlayService sidebarOverlayService, SidebarOverlayService$showColorPickerOverlay$gradCanvas$1 sidebarOverlayService$showColorPickerOverlay$gradCanvas$1) {
        this.service = sidebarOverlayService;
        this.gradCanvas = sidebarOverlayService$showColorPickerOverlay$gradCanvas$1;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // The handler's boolean is returned as is. Under View.OnTouchListener, true consumes the
        // event so the rest of the gesture keeps arriving here, and false lets it pass on.
        return SidebarOverlayService$showColorPickerOverlay$gradCanvas$1.onSaturationTouch(this.service, this.gradCanvas, view, motionEvent);
    }
}
