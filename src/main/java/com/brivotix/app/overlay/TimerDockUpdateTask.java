/*
 * Captures the timer-dock views and runs the timer-start transition on them later. run() hands the
 * service, an image view, a frame, two plain views, and title and subtitle text views to
 * runTimerStartTransition.
 */
package com.brivotix.app.overlay;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivotix.app.SidebarOverlayService;

public final class TimerDockUpdateTask implements Runnable {
    public final View firstView;
    public final FrameLayout frameLayout;
    public final ImageView imageView;
    public final View secondView;
    public final TextView subtitleView;
    public final TextView titleView;
    public final SidebarOverlayService service;

    /**
     * The constructor and the forwarded call use the same argument order. firstView and secondView
     * share a type, as do titleView and subtitleView, so swapping either pair at the call site
     * compiles and passes them into the wrong roles.
     */
    public TimerDockUpdateTask(SidebarOverlayService sidebarOverlayService, ImageView imageView, FrameLayout frameLayout, View firstView, View secondView, TextView titleView, TextView subtitleView) {
        this.service = sidebarOverlayService;
        this.imageView = imageView;
        this.frameLayout = frameLayout;
        this.firstView = firstView;
        this.secondView = secondView;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
    }

    @Override
    public final void run() {
        SidebarOverlayServiceTimerDockKt.runTimerStartTransition(this.service, this.imageView, this.frameLayout, this.firstView, this.secondView, this.titleView, this.subtitleView);
    }
}
