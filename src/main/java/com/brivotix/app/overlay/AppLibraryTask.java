/*
 * Defers one of two app-library callback steps to a later run, choosing the step by the kind code
 * fixed at construction.
 */
package com.brivotix.app.overlay;

import com.brivotix.app.SidebarOverlayService;

import callback.ActionCallback;

public final class AppLibraryTask implements Runnable {
    public final ActionCallback callback;
    public final int kind;
    public final SidebarOverlayService service;

    public AppLibraryTask(SidebarOverlayService sidebarOverlayService, ActionCallback actionCallback, int i) {
        this.kind = i;
        this.service = sidebarOverlayService;
        this.callback = actionCallback;
    }

    @Override
    public final void run() {
        // Only 0 selects runAppLibraryCallback. Every other value, including negatives, falls
        // through to finishAppLibraryCallback, so a mistyped kind runs the finishing step without
        // any error.
        switch (this.kind) {
            case 0:
                SidebarOverlayServiceAppLibraryKt.runAppLibraryCallback(this.service, this.callback);
                return;
            default:
                SidebarOverlayServiceAppLibraryKt.finishAppLibraryCallback(this.service, this.callback);
                return;
        }
    }
}
