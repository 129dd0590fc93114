/*
 * Runnable that captures the service, a view, an offset, a duration, an anchor view and a
 * completion callback, and on run hands all six to runDockExpandOutSlide.
 */
package com.brivotix.app.overlay;

import android.view.View;

import com.brivotix.app.SidebarOverlayService;

import callbacks.ActionCallback;

public final class ViewSlideRunnable implements Runnable {
    public final SidebarOverlayService service;
    public final View view;
    public final float offset;
    public final long duration;
    /**
     * Second view passed alongside the moving one; it is forwarded as is and not touched here.
     */
    public final View anchor;
    /**
     * Forwarded to the slide helper; nothing here calls it.
     */
    public final ActionCallback onDone;

    public ViewSlideRunnable(SidebarOverlayService service, View view, float offset, long duration, View anchor, ActionCallback onDone) {
        this.service = service;
        this.view = view;
        this.offset = offset;
        this.duration = duration;
        this.anchor = anchor;
        this.onDone = onDone;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SidebarOverlayServiceNewDockSlideKt.runDockExpandOutSlide(this.service, this.view, this.offset, this.duration, this.anchor, this.onDone);
    }
}
