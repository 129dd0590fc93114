/*
 * Runnable that holds a FrameLayout, a view, the overlay service and an x5.a_2 until it runs. It
 * then passes them either to SidebarOverlayService.runDeferredViewAction or to the volume-slider
 * window-out animation in SidebarOverlayServiceVolumeKt. The two constructors take the same four
 * types in a different order, and that order alone sets the kind.
 */
package com.brivotix.app;

import android.view.View;
import android.widget.FrameLayout;

import com.brivotix.app.overlay.SidebarOverlayServiceVolumeKt;

public final class OverlayDeferredRunnable implements Runnable {

    public final int kind;

    public final FrameLayout layout;

    public final View view;

    public final SidebarOverlayService service;

    public final x5.a_2 action;

    /**
     * Layout-first order gives kind 0, runDeferredViewAction.
     */
    public OverlayDeferredRunnable(FrameLayout frameLayout, View view, SidebarOverlayService service, x5.a_2 action) {
        this.kind = 0;
        this.layout = frameLayout;
        this.view = view;
        this.service = service;
        this.action = action;
    }

    /**
     * Service-first order gives kind 1, the volume-slider window-out path.
     */
    public OverlayDeferredRunnable(SidebarOverlayService service, FrameLayout frameLayout, View view, x5.a_2 action) {
        this.kind = 1;
        this.service = service;
        this.layout = frameLayout;
        this.view = view;
        this.action = action;
    }

    @Override
    public final void run() {
        // Any kind other than 0 takes the volume path; only the constructors set kind, so in
        // practice it is 0 or 1.
        switch (kind) {
            case 0: {
                SidebarOverlayService service = this.service;
                x5.a_2 action = this.action;
                SidebarOverlayService.runDeferredViewAction(layout, view, service, action);
                return;
            }
            default: {
                View view = this.view;
                x5.a_2 action = this.action;
                SidebarOverlayServiceVolumeKt.forwardAnimateVolumeSliderWindowOut(layout, view, service, action);
                return;
            }
        }
    }
}
