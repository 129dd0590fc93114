/*
 * Bridges a view's touch events to SidebarOverlayService.onSidebarTouch, adding the gesture
 * detector, edge value, display metrics, window manager and two floats captured when the listener
 * was built. The floats never change: every event, moves included, passes the same startX and
 * startY, so any per-event position must be read from the MotionEvent. The boolean the service
 * returns goes back to the view system unchanged.
 */
package com.brivotix.app;

import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/** Forwards touch events, together with the captured gesture and display state, to the service. */
public final class SidebarTouchListener implements View.OnTouchListener {
  public final SidebarOverlayService service;
  public final GestureDetector gestureDetector;
  public final int displayEdge;
  public final DisplayMetrics metrics;
  public final WindowManager windowManager;
  public final float startX;
  public final float startY;

  public SidebarTouchListener(SidebarOverlayService service, GestureDetector gestureDetector, int displayEdge, DisplayMetrics metrics, WindowManager windowManager, float startX, float startY) {
    this.service = service;
    this.gestureDetector = gestureDetector;
    this.displayEdge = displayEdge;
    this.metrics = metrics;
    this.windowManager = windowManager;
    this.startX = startX;
    this.startY = startY;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    final float rawX;
    final float rawY;
    final SidebarOverlayService sv;
    // Despite their names, rawX and rawY hold the captured start values, not MotionEvent.getRawX
    // or getRawY.
    rawX = startX;
    rawY = startY;
    sv = service;
    return SidebarOverlayService.onSidebarTouch(sv, gestureDetector, displayEdge, metrics, windowManager, rawX, rawY, v, event);
  }
}
