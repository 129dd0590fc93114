/*
 * ActionCallback that pairs a FrameLayout with the service and, when invoked, runs one of twenty
 * dock helpers selected by a kind code, returning that helper's result. The helpers cover the
 * agent, audio flow dock, brightness, coin flip, compass, counter, media, scuttle run, timer and
 * torch docks, and every one takes the frame first and the service second. All fields are final,
 * so repeated invocations repeat the same action on the same frame.
 */
package com.brivotix.app.overlay;

import android.widget.FrameLayout;

import com.brivotix.app.SidebarOverlayService;

import callbacks.ActionCallback;

public final class ServiceFrameInvoker implements ActionCallback {
    // Selects which dock action invoke() runs.
    public final int kind;
    public final FrameLayout frame;
    public final SidebarOverlayService service;

    /**
     * Two-argument constructor fixes kind at 2, which selects removeAudioFlowDock.
     */
    public ServiceFrameInvoker(FrameLayout frame, SidebarOverlayService service) {
        this.kind = 2;
        this.frame = frame;
        this.service = service;
    }

    /**
     * Takes the service before the frame, unlike the two-argument form; the stored fields are the
     * same either way.
     */
    public ServiceFrameInvoker(SidebarOverlayService service, FrameLayout frame, int kind) {
        this.kind = kind;
        this.service = service;
        this.frame = frame;
    }

    @Override
    public final Object invoke() {
        // Codes 0 to 2 reach agent helpers, 3 and 4 audio flow dock ones, then brightness, coin
        // flip, compass, counter, media, scuttle run, timer and torch helpers follow in that
        // order.
        switch (this.kind) {
            case 0:
                return SidebarOverlayServiceAgentKt.animateAudioDockOut(this.frame, this.service);
            case 1:
                return SidebarOverlayServiceAgentKt.animateAudioDockIn(this.frame, this.service);
            case 2:
                return SidebarOverlayServiceAgentKt.removeAudioFlowDock(this.frame, this.service);
            case 3:
                return SidebarOverlayServiceAudioFlowDockKt.dockInAnimationAction(this.frame, this.service);
            case 4:
                return SidebarOverlayServiceAudioFlowDockKt.removeAudioFlowDockAction(this.frame, this.service);
            case 5:
                return SidebarOverlayServiceBrightnessKt.onBrightnessDockHidden(this.frame, this.service);
            case 6:
                return SidebarOverlayServiceBrightnessKt.onBrightnessDockShown(this.frame, this.service);
            case 7:
                return SidebarOverlayServiceCoinFlipKt.animateCoinFlipDockIn(this.frame, this.service);
            case 8:
                return SidebarOverlayServiceCompassKt.showCompassDockInComplete(this.frame, this.service);
            case 9:
                return SidebarOverlayServiceCompassKt.finishHideCompassDock(this.frame, this.service);
            case 10:
                return SidebarOverlayServiceCounterKt.attachDockAfterReady(this.frame, this.service);
            case 11:
                return SidebarOverlayServiceCounterKt.hideCounterDockAfterAnimation(this.frame, this.service);
            case 12:
                return SidebarOverlayServiceMediaKt.detachMediaControllerDock(this.frame, this.service);
            case 13:
                return SidebarOverlayServiceMediaKt.animateMediaDockIn(this.frame, this.service);
            case 14:
                return SidebarOverlayServiceScuttleRunKt.animateToolDockInAction(this.frame, this.service);
            case 15:
                return SidebarOverlayServiceScuttleRunKt.removeDockAction(this.frame, this.service);
            case 16:
                return SidebarOverlayServiceTimerDockKt.removeTimerDockAfterHide(this.frame, this.service);
            case 17:
                return SidebarOverlayServiceTimerDockKt.animateTimerDockIn(this.frame, this.service);
            case 18:
                return SidebarOverlayServiceTorchDockKt.removeTorchDockWindow(this.frame, this.service);
            // Kind 19 and any code outside 0 to 18, negatives included, reach animateTorchDockIn.
            default:
                return SidebarOverlayServiceTorchDockKt.animateTorchDockIn(this.frame, this.service);
        }
    }
}
