/*
 * Idle-time hook on a MessageQueue that calls onIdleExpandedDockPrewarm with the view and the
 * service. Under MessageQueue.IdleHandler, true keeps the hook registered and false removes it, so
 * that function decides whether prewarming runs again.
 */
package com.brivotix.app.overlay;

import android.os.MessageQueue;
import android.view.View;

import com.brivotix.app.SidebarOverlayService;

public final class SidebarExpandedDockIdleHandler implements MessageQueue.IdleHandler {
    public final SidebarOverlayService service;
    public final View view;

    public SidebarExpandedDockIdleHandler(SidebarOverlayService service, View view) {
        this.service = service;
        this.view = view;
    }

    @Override
    public boolean queueIdle() {
        return SidebarOverlayServiceExpandedDockWarmupKt.onIdleExpandedDockPrewarm(this.view, this.service);
    }
}
