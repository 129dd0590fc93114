/*
 * Runs one of three counter-dock actions on a captured service and label, chosen by mode, so the
 * action can be posted or run at an animation's end.
 */
package com.brivotix.app.overlay;

import android.widget.TextView;

import com.brivotix.app.SidebarOverlayService;

public final class SidebarCounterTask implements Runnable {
    public final SidebarOverlayService service;
    public final TextView label;

    public SidebarCounterTask(SidebarOverlayService service, TextView label, int mode) {
        this.mode = mode;
        this.service = service;
        this.label = label;
    }

    /**
     * Shortcut constructor fixed to mode 1, the reset-celebration end action. Its parameters come
     * label first and service second, the reverse of the three-argument form.
     */
    public SidebarCounterTask(TextView label, SidebarOverlayService service) {
        mode = 1;
        this.label = label;
        this.service = service;
    }

    // Selects which counter action runs.
    public final int mode;

    @Override
    public void run() {
        // Mode 0 ends the type-chooser dismiss animation, and mode 1 ends the reset celebration.
        // Every other value dismisses the chooser, so mode 2 and anything above it behave alike.
        switch (mode) {
            case 0:
                SidebarOverlayServiceCounterKt.onCounterTypeChooserDismissAnimationEnd(this.label, this.service);
                return;
            case 1:
                SidebarOverlayServiceCounterKt.onResetCelebrationAnimationEnd(this.label, this.service);
                return;
            default:
                SidebarOverlayServiceCounterKt.dismissCounterTypeChooser(this.label, this.service);
                return;
        }
    }
}
