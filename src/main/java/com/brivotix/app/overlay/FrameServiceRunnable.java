/*
 * Runnable that pairs a FrameLayout with the SidebarOverlayService and, when run, passes both to
 * one of three static overlay helpers picked by a kind code. Kind is final, so each instance
 * performs the same action every time it runs.
 */
package com.brivotix.app.overlay;

import android.widget.FrameLayout;

import com.brivotix.app.SidebarOverlayService;

public final class FrameServiceRunnable implements Runnable {
    // Selects which overlay action run() dispatches to.
    public final int kind;
    public final FrameLayout layout;
    public final SidebarOverlayService service;

    /**
     * Shortcut constructor that fixes kind at 2, which run() sends to the default branch,
     * applyRectsAction.
     */
    public FrameServiceRunnable(FrameLayout layout, SidebarOverlayService service) {
        this.kind = 2;
        this.layout = layout;
        this.service = service;
    }

    public FrameServiceRunnable(SidebarOverlayService service, FrameLayout layout, int kind) {
        this.kind = kind;
        this.layout = layout;
        this.service = service;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kinds 0 and 1 select the notes and pocket removals; any other value, not just 2, reaches
        // applyRectsAction.
        switch (this.kind) {
            case 0:
                SidebarOverlayServiceNotesKt.removeNotesOverlay(this.layout, this.service);
                return;
            case 1:
                SidebarOverlayServicePocketKt.removeOverlayView(this.layout, this.service);
                return;
            default:
                SidebarOverlayServiceScuttleRunKt.applyRectsAction(this.layout, this.service);
                return;
        }
    }
}
