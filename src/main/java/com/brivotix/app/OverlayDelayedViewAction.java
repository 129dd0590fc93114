/*
 * An x5.a_2 that carries a view, a delay in milliseconds and a follow-up action into
 * SidebarOverlayService, returning that service method's result from invoke().
 */
package com.brivotix.app;

import android.view.View;

public final class OverlayDelayedViewAction implements x5.a_2 {

    public final int kind;

    public final SidebarOverlayService service;

    public final View view;

    public final long delayMillis;

    public final x5.a_2 action;

    public OverlayDelayedViewAction(SidebarOverlayService service, View view, long delayMillis, x5.a_2 action, int kind) {
        this.kind = kind;
        this.service = service;
        this.view = view;
        this.delayMillis = delayMillis;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        // Kind 0 calls startDelayedViewAction; any other kind calls finishDelayedViewAction with
        // the same arguments, so the caller's kind value alone picks start or finish.
        switch (kind) {
            case 0: return SidebarOverlayService.startDelayedViewAction(service, view, delayMillis, action);
            default: return SidebarOverlayService.finishDelayedViewAction(service, view, delayMillis, action);
        }
    }
}
