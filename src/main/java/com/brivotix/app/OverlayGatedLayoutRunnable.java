/*
 * Runnable that passes an anchor view, a target view, a delay, a SidebarOverlayService.LayoutGate
 * and a follow-up x5.a_2 to SidebarOverlayService.runGatedLayout when it runs. All six references
 * are final, so a posted instance works on the same view and gate objects it was given at
 * construction.
 */
package com.brivotix.app;

import android.view.View;

public final class OverlayGatedLayoutRunnable implements Runnable {

    public final View anchor;

    public final View target;

    public final SidebarOverlayService service;

    public final long delayMillis;

    public final SidebarOverlayService.LayoutGate gate;

    public final x5.a_2 action;

    public OverlayGatedLayoutRunnable(View anchor, View view, SidebarOverlayService service, long delayMillis, SidebarOverlayService.LayoutGate gate, x5.a_2 action) {
        this.anchor = anchor;
        this.target = view;
        this.service = service;
        this.delayMillis = delayMillis;
        this.gate = gate;
        this.action = action;
    }

    @Override
    public final void run() {
        SidebarOverlayService.LayoutGate gate = this.gate;
        x5.a_2 action = this.action;
        // The argument order matches the constructor's, so no value is reordered on the way
        // through.
        SidebarOverlayService.runGatedLayout(anchor, target, service, delayMillis, gate, action);
    }
}
