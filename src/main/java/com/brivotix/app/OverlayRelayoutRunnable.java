/*
 * Runnable that passes two layouts, a view, two flags and a follow-up x5.a_2 to
 * SidebarOverlayService.relayoutOverlayView when run. Both flags are fixed at construction, so a
 * posted instance uses the choices made when it was created.
 */
package com.brivotix.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class OverlayRelayoutRunnable implements Runnable {

    public final ViewGroup parent;

    public final boolean fromTop;

    public final boolean forceLayout;

    public final View view;

    public final SidebarOverlayService service;

    public final FrameLayout frame;

    public final x5.a_2 action;

    /**
     * parentLayout is stored in a ViewGroup field although the constructor takes a FrameLayout;
     * frameLayout is kept separately as frame.
     */
    public OverlayRelayoutRunnable(FrameLayout parentLayout, boolean fromTop, boolean forceLayout, View view, SidebarOverlayService service, FrameLayout frameLayout, x5.a_2 action) {
        this.parent = parentLayout;
        this.fromTop = fromTop;
        this.forceLayout = forceLayout;
        this.view = view;
        this.service = service;
        this.frame = frameLayout;
        this.action = action;
    }

    @Override
    public final void run() {
        FrameLayout frame = this.frame;
        x5.a_2 action = this.action;
        SidebarOverlayService.relayoutOverlayView(parent, fromTop, forceLayout, view, service, frame, action);
    }
}
