/*
 * Runnable that holds the SidebarOverlayService and, when run, calls exactly one of thirty static
 * helpers on it, picked by a kind code fixed at construction. The helpers are spread across the
 * agent, app library, audio flow, Bluetooth handle, brightness, caffeine, clipboard, coin flip,
 * download progress, feed flags, media and media progress files, so this one class stands in for
 * many different deferred service actions. Each helper receives only the service and the runnable
 * returns nothing.
 */
package com.brivotix.app.overlay;

import com.brivotix.app.SidebarOverlayService;

public final class ServiceActionRunnable implements Runnable {
    // Selects which service action run() dispatches to.
    public final int kind;
    public final SidebarOverlayService service;

    public ServiceActionRunnable(SidebarOverlayService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Codes run 0 to 28 without gaps; the number alone decides the action, and nothing here
        // checks that it matches what the caller meant.
        switch (kind) {
            // Codes 0 to 2 reach agent helpers and 3 the agent Parakeet one.
            case 0:
                SidebarOverlayServiceAgentKt.resyncAgentAudioDockDeferred(service);
                return;
            case 1:
                SidebarOverlayServiceAgentKt.showRefiningLabel(service);
                return;
            case 2:
                SidebarOverlayServiceAgentKt.flushAudioRms(service);
                return;
            case 3:
                SidebarOverlayServiceAgentParakeetKt.showTranscribingIndicator(service);
                return;
            // Codes 4 and 5 drive the app library task and its follow-up.
            case 4:
                SidebarOverlayServiceAppLibraryKt.runAppLibraryTask(service);
                return;
            case 5:
                SidebarOverlayServiceAppLibraryKt.runAppLibraryFollowUpTask(service);
                return;
            // Codes 6 to 13 all go to audio flow helpers.
            case 6:
                SidebarOverlayServiceAudioFlowKt.runSpeechmaticsRealtime(service);
                return;
            case 7:
                SidebarOverlayServiceAudioFlowKt.releaseSpeechmaticsSession(service);
                return;
            case 8:
                SidebarOverlayServiceAudioFlowKt.cancelAudioFlowFromOverlay(service);
                return;
            case 9:
                SidebarOverlayServiceAudioFlowKt.transcribeWithSpeechmaticsOrAndroid2(service);
                return;
            case 10:
                SidebarOverlayServiceAudioFlowKt.beginAudioFlowFromOverlay2(service);
                return;
            case 11:
                SidebarOverlayServiceAudioFlowKt.hideSnippetSuggestionInternal2(service);
                return;
            case 12:
                SidebarOverlayServiceAudioFlowKt.hideAudioIndicatorNow(service);
                return;
            case 13:
                SidebarOverlayServiceAudioFlowKt.enterAudioDockListening(service);
                return;
            // Codes 14 to 18 cover the Bluetooth handle, brightness and caffeine helpers in that
            // order.
            case 14:
                SidebarOverlayServiceBluetoothHandleKt.autoHideBluetoothHandle(service);
                return;
            case 15:
                SidebarOverlayServiceBrightnessKt.restoreCollapsedGestureExclusion(service);
                return;
            case 16:
                SidebarOverlayServiceCaffeineKt.hideCaffeineStatusDotNow(service);
                return;
            case 17:
                SidebarOverlayServiceCaffeineKt.repositionCaffeineStatusDotIfShowingNow(service);
                return;
            case 18:
                SidebarOverlayServiceCaffeineKt.showCaffeineStatusDotNow(service);
                return;
            // Codes 19 to 24 reach clipboard, coin flip, download progress and feed flags helpers;
            // 25 to 28 are media ones.
            case 19:
                SidebarOverlayServiceClipboardCaptureKt.captureClipboardWhenDockOpensNow(service);
                return;
            case 20:
                SidebarOverlayServiceCoinFlipKt.runAutoCloseCoinFlip(service);
                return;
            case 21:
                SidebarOverlayServiceDownloadProgressKt.runSnapCollapsedStripVisualToScreenEdge(service);
                return;
            case 22:
                SidebarOverlayServiceFeedFlagsKt.resetBumpState(service);
                return;
            case 23:
                SidebarOverlayServiceFeedFlagsKt.resetBumpAndHide(service);
                return;
            case 24:
                SidebarOverlayServiceFeedFlagsKt.hideBump(service);
                return;
            case 25:
                SidebarOverlayServiceMediaCutoutKt$showMediaTopDock$startEnter$animator$1$1.refreshAfterEnterAnimation(service);
                return;
            case 26:
                SidebarOverlayServiceMediaKt.syncMediaPlayPause(service);
                return;
            case 27:
                SidebarOverlayServiceMediaKt.forceSyncMediaPlayPause(service);
                return;
            case 28:
                SidebarOverlayServiceMediaKt.runMediaControllerCheck(service);
                return;
            // Code 29 and every value outside 0 to 28 end in syncAfterSessionsChanged, so an
            // unlisted code runs this action rather than throwing.
            default:
                SidebarOverlayServiceMediaProgressKt.syncAfterSessionsChanged(service);
                return;
        }
    }
}
