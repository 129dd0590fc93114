/*
 * Forwards touch events on the color picker's hue slider to a static handler. The service, the
 * slider container and the saturation gradient canvas are passed with each event.
 */
package com.brivotix.app;

import android.view.MotionEvent;
import android.view.View;

public final class HueSliderTouchListener implements View.OnTouchListener {
    public final SidebarOverlayService service;
    public final SidebarOverlayService$showColorPickerOverlay$hueSliderContainer$1 hueSlider;
    /**
     * Held so the hue handler receives the gradient canvas in the same call as the slider. It is
     * the same canvas type that GradCanvasTouchListener forwards for saturation touches.
     */
    public final SidebarOverlayService$showColorPickerOverlay$gradCanvas$1 gradCanvas;

    public HueSliderTouchListener(SidebarOverlayService sidebarOverlayService, SidebarOverlayService$showColorPickerOverlay$hueSliderContainer$1 sidebarOverlayService$showColorPickerOverlay$hueSliderContainer$1, SidebarOverlayService$showColorPickerOverlay$gradCanvas$1 sidebarOverlayService$showColorPickerOverlay$gradCanvas$1) {
        this.service = sidebarOverlayService;
        this.hueSlider = sidebarOverlayService$showColorPickerOverlay$hueSliderContainer$1;
        this.gradCanvas = sidebarOverlayService$showColorPickerOverlay$gradCanvas$1;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        SidebarOverlayService$showColorPickerOverlay$hueSliderContainer$1 sidebarOverlayService$showColorPickerOverlay$hueSliderContainer$1 = this.hueSlider;
        SidebarOverlayService$showColorPickerOverlay$gradCanvas$1 sidebarOverlayService$showColorPickerOverlay$gradCanvas$1 = this.gradCanvas;
        // Returns the handler's result directly: true consumes the touch and false lets the view
        // hierarchy handle it. No event filtering happens here, so every action code reaches the
        // handler.
        return SidebarOverlayService$showColorPickerOverlay$hueSliderContainer$1.onHueTouch(this.service, sidebarOverlayService$showColorPickerOverlay$hueSliderContainer$1, sidebarOverlayService$showColorPickerOverlay$gradCanvas$1, view, motionEvent);
    }
}
