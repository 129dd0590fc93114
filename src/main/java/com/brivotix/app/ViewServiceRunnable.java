/*
 * Defers one of five static view steps on the overlay service, each receiving a view and the
 * service. A second constructor fixes mode 1 for the animated sidebar show.
 */
package com.brivotix.app;

import android.view.View;

public final class ViewServiceRunnable implements Runnable {
    /**
     * Mode 0 selects postViewUpdate, 1 the animated show, 2 postViewLayout, and 3 postViewReset.
     * Mode 4 or any other value selects postViewCleanup.
     */
    public final int mode;
    public final View view;
    public final SidebarOverlayService service;

    public ViewServiceRunnable(View view, SidebarOverlayService sidebarOverlayService, int mode) {
        this.mode = mode;
        this.view = view;
        this.service = sidebarOverlayService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The view always goes first and the service second, so every mode receives the same pair;
        // only the target step changes.
        switch (this.mode) {
            case 0:
                SidebarOverlayService.postViewUpdate(this.view, this.service);
                return;
            case 1:
                {
                    SidebarOverlayService sidebarOverlayService = this.service;
                    SidebarOverlayService.showSidebarAnimated$lambda$79(this.view, sidebarOverlayService);
                    return;
                }
            case 2:
                SidebarOverlayService.postViewLayout(this.view, this.service);
                return;
            case 3:
                SidebarOverlayService.postViewReset(this.view, this.service);
                return;
            default:
                SidebarOverlayService.postViewCleanup(this.view, this.service);
                return;
        }
    }

    /**
     * Equivalent to the three-argument constructor with mode 1; only the parameter order and the
     * missing mode argument differ.
     */
    public ViewServiceRunnable(SidebarOverlayService sidebarOverlayService, View view) {
        this.mode = 1;
        this.service = sidebarOverlayService;
        this.view = view;
    }
}
