/*
 * Runnable that stores a service, a visibility flag and a position and, when run, passes them to
 * retryAgentDockShow.
 */
package com.brivotix.app.overlay;

import com.brivotix.app.SidebarOverlayService;

public final class ServiceBooleanRunnable implements Runnable {
    public final SidebarOverlayService service;
    public final boolean visible;
    public final int position;

    public ServiceBooleanRunnable(SidebarOverlayService service, boolean visible, int position) {
        this.service = service;
        this.visible = visible;
        this.position = position;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Arguments go in position-then-flag order, the reverse of the constructor's.
        SidebarOverlayServiceAgentKt.retryAgentDockShow(this.service, this.position, this.visible);
    }
}
