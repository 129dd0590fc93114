/*
 * Zero-argument callback that attaches one of eight docks using the captured service and layout
 * params, and returns the attach function's result. The mode picks the dock: 0 brightness, 1 coin
 * flip, 2 compass, 3 counter, 4 media, 5 scuttle run and 6 timer, and any other value gives the
 * torch dock.
 */
package com.brivotix.app.overlay;

import android.widget.FrameLayout;

import com.brivotix.app.SidebarOverlayService;

import callbacks.ActionCallback;

public final class SidebarDockFactoryLambda implements ActionCallback {
    public final SidebarOverlayService service;
    public final FrameLayout.LayoutParams params;

    public SidebarDockFactoryLambda(SidebarOverlayService service, FrameLayout.LayoutParams params, int mode) {
        this.mode = mode;
        this.service = service;
        this.params = params;
    }

    // Selects which dock gets attached.
    public final int mode;

    @Override
    public Object invoke() {
        // Counter (3) and media (4) go through restore-named entry points, while the others use
        // the after-content-ready ones. A new dock needs its own case before the default; an
        // unused number such as 8 otherwise attaches the torch dock.
        switch (mode) {
            case 0:
                return SidebarOverlayServiceBrightnessKt.attachBrightnessDockAfterContentReady(this.service, this.params);
            case 1:
                return SidebarOverlayServiceCoinFlipKt.attachCoinFlipDockAfterContentReady(this.service, this.params);
            case 2:
                return SidebarOverlayServiceCompassKt.attachCompassDockAfterContentReady(this.service, this.params);
            case 3:
                return SidebarOverlayServiceCounterKt.showRestoredCounterDockWithHeight(this.service, this.params);
            case 4:
                return SidebarOverlayServiceMediaKt.attachRestoredMediaDock(this.service, this.params);
            case 5:
                return SidebarOverlayServiceScuttleRunKt.attachScuttleRunDockAfterContentReady(this.service, this.params);
            case 6:
                return SidebarOverlayServiceTimerDockKt.attachTimerDockAfterContentReady(this.service, this.params);
            default:
                return SidebarOverlayServiceTorchDockKt.attachTorchDockAfterContentReady(this.service, this.params);
        }
    }
}
