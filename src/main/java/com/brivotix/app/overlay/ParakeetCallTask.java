/*
 * Schedules a stop notification that carries a Function1 callback. Kind 0 routes it to the agent
 * capture path; any other value routes it to notifyStopRequest in the Parakeet helpers.
 */
package com.brivotix.app.overlay;

import com.brivotix.app.SidebarOverlayService;

import kotlin.jvm.functions.Function1;

public final class ParakeetCallTask implements Runnable {
    public final Function1 callback;
    public final int kind;
    public final SidebarOverlayService service;

    /**
     * Both paths receive the same service and callback, so only kind decides which capture flow is
     * told to stop.
     */
    public ParakeetCallTask(Function1 function, SidebarOverlayService sidebarOverlayService, int i) {
        this.kind = i;
        this.callback = function;
        this.service = sidebarOverlayService;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SidebarOverlayServiceAgentParakeetKt.deliverStopAction(this.service, this.callback);
                return;
            default:
                SidebarOverlayServiceParakeetKt.notifyStopRequest(this.service, this.callback);
                return;
        }
    }
}
