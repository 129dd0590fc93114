/*
 * An x5.a_2 carrying the same anchor, target, delay, gate and follow-up values as
 * OverlayGatedLayoutRunnable, but returning the result of one of two SidebarOverlayService
 * measurement methods. Which method runs is set only by the constructor used, because both
 * constructors take identical argument types in a different order.
 */
package com.brivotix.app;

import android.view.View;

public final class OverlayGatedMeasureAction implements x5.a_2 {

    public final int kind;

    public final View anchor;

    public final View target;

    public final SidebarOverlayService service;

    public final long delayMillis;

    public final SidebarOverlayService.LayoutGate gate;

    public final x5.a_2 action;

    /**
     * Anchor-first order gives kind 0, measureGatedLayout.
     */
    public OverlayGatedMeasureAction(View anchor, View target, SidebarOverlayService service, long delayMillis, SidebarOverlayService.LayoutGate gate, x5.a_2 action) {
        this.kind = 0;
        this.anchor = anchor;
        this.target = target;
        this.service = service;
        this.delayMillis = delayMillis;
        this.gate = gate;
        this.action = action;
    }

    /**
     * Service-first order gives kind 1, measureGatedLayoutDeferred.
     */
    public OverlayGatedMeasureAction(SidebarOverlayService service, View anchor, View target, long delayMillis, SidebarOverlayService.LayoutGate gate, x5.a_2 action) {
        this.kind = 1;
        this.service = service;
        this.anchor = anchor;
        this.target = target;
        this.delayMillis = delayMillis;
        this.gate = gate;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        SidebarOverlayService.LayoutGate gate = this.gate;
        x5.a_2 action = this.action;
        View anchor = this.anchor;
        View target = this.target;
        SidebarOverlayService service = this.service;
        long delayMillis = this.delayMillis;
        // Both branches pass the arguments in the same order, anchor first, whatever order the
        // constructor used; any kind other than 0 takes the deferred method.
        switch (kind) {
            case 0: return SidebarOverlayService.measureGatedLayout(anchor, target, service, delayMillis, gate, action);
            default: return SidebarOverlayService.measureGatedLayoutDeferred(anchor, target, service, delayMillis, gate, action);
        }
    }
}
