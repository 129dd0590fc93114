/*
 * Runnable that calls either runPostedLayoutTask or runPostedLayoutFollowUp on
 * SidebarOverlayService with the stored layout and service.
 */
package com.brivotix.app;

import android.widget.FrameLayout;

public final class OverlayLayoutRunnable implements Runnable {

    public final int kind;

    public final SidebarOverlayService service;

    public final FrameLayout layout;

    public OverlayLayoutRunnable(SidebarOverlayService service, FrameLayout layout, int kind) {
        this.kind = kind;
        this.service = service;
        this.layout = layout;
    }

    @Override
    public final void run() {
        // Kind 0 runs the task and any other value the follow-up; in both calls the layout comes
        // before the service.
        switch (kind) {
            case 0: SidebarOverlayService.runPostedLayoutTask(layout, service); return;
            default: SidebarOverlayService.runPostedLayoutFollowUp(layout, service); return;
        }
    }
}
