/*
 * Runnable that carries one FrameLayout and, when run, applies one of two layout actions to it,
 * chosen by a kind code fixed at construction.
 */
package com.brivotix.app.overlay;

import android.widget.FrameLayout;

public final class FrameLayoutActionRunnable implements Runnable {
    // Selects which layout action run() dispatches to.
    public final int kind;
    public final FrameLayout layout;

    public FrameLayoutActionRunnable(FrameLayout layout, int kind) {
        this.kind = kind;
        this.layout = layout;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Only kind 0 reaches finishNotesPillIn; every other value, including negatives, falls
        // through to scaleLayoutInWithOvershoot.
        switch (kind) {
            case 0:
                SidebarOverlayServiceNotesKt.finishNotesPillIn(this.layout);
                return;
            default:
                SidebarOverlayServiceTimerDockKt.scaleLayoutInWithOvershoot(this.layout);
                return;
        }
    }
}
