/*
 * Runnable that captures a view, an offset, a duration and a completion callback together with the
 * service, and on run passes all of them to runDockExpandInSlide.
 */
package com.brivotix.app.overlay;

import android.view.View;

import com.brivotix.app.SidebarOverlayService;

import callbacks.ActionCallback;

public final class SlideDockRunnable implements Runnable {
    public final SidebarOverlayService service;
    public final View view;
    public final float offset;
    /**
     * Held as a long and passed on unchanged; this class applies no unit conversion or bounds.
     */
    public final long duration;
    /**
     * Handed to the slide helper; it is never called directly here.
     */
    public final ActionCallback onDone;

    public SlideDockRunnable(SidebarOverlayService service, View view, float offset, long duration, ActionCallback onDone) {
        this.service = service;
        this.view = view;
        this.offset = offset;
        this.duration = duration;
        this.onDone = onDone;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SidebarOverlayServiceNewDockSlideKt.runDockExpandInSlide(this.service, this.view, this.offset, this.duration, this.onDone);
    }
}
