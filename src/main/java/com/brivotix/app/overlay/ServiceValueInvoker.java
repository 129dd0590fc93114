/*
 * ActionCallback that holds only the service and, when invoked, calls one of thirty no-argument
 * helpers on it, selected by a kind code, and returns whatever that helper returns. One class thus
 * stands for many distinct agent, audio, brightness, coin flip, compass, counter, media and
 * Parakeet actions, each identified only by its number.
 */
package com.brivotix.app.overlay;

import com.brivotix.app.SidebarOverlayService;

import callbacks.ActionCallback;

public final class ServiceValueInvoker implements ActionCallback {
    // Selects which service action invoke() runs.
    public final int kind;
    public final SidebarOverlayService service;

    public ServiceValueInvoker(SidebarOverlayService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final Object invoke() {
        // Codes run 0 to 28 without gaps; the number alone decides the action, and nothing here
        // checks it against what the caller intended.
        switch (kind) {
            // Codes 0 and 1 go to agent helpers, 2 to the agent Parakeet stop request and 3 to the
            // app library callback.
            case 0:
                return SidebarOverlayServiceAgentKt.resetAudioDockTransition(service);
            case 1:
                return SidebarOverlayServiceAgentKt.finishAgentSessionAfterTranscript(service);
            case 2:
                return SidebarOverlayServiceAgentParakeetKt.requestSpeechStop(service);
            case 3:
                return SidebarOverlayServiceAppLibraryKt.invokeAppLibraryCallback(service);
            // Codes 4 to 7 reach the audio flow dock helpers, and 8 to 10 the audio flow ones.
            case 4:
                return SidebarOverlayServiceAudioFlowDockKt.finishAudioFlowDockAttachAction(service);
            case 5:
                return SidebarOverlayServiceAudioFlowDockKt.clearExpandedAndReattachAction(service);
            case 6:
                return SidebarOverlayServiceAudioFlowDockKt.resetExpandedTransitionAction(service);
            case 7:
                return SidebarOverlayServiceAudioFlowDockKt.finishAttachAudioFlowDockAction(service);
            case 8:
                return SidebarOverlayServiceAudioFlowKt.transcribeWithSpeechmatics2(service);
            case 9:
                return SidebarOverlayServiceAudioFlowKt.startRealtimeRun(service);
            case 10:
                return SidebarOverlayServiceAudioFlowKt.showSnippetSuggestion(service);
            // Codes 11 to 23 cover the brightness, coin flip, compass and counter helpers in that
            // order: three, four, three and three codes.
            case 11:
                return SidebarOverlayServiceBrightnessKt.onDockAttachComplete(service);
            case 12:
                return SidebarOverlayServiceBrightnessKt.onExpandedTransitionEnd(service);
            case 13:
                return SidebarOverlayServiceBrightnessKt.runBrightnessDockAction(service);
            case 14:
                return SidebarOverlayServiceCoinFlipKt.finishCloseCoinFlipOverlay(service);
            case 15:
                return SidebarOverlayServiceCoinFlipKt.restoreOverlayWidthAfterShow(service);
            case 16:
                return SidebarOverlayServiceCoinFlipKt.attachCoinFlipDockOnly(service);
            case 17:
                return SidebarOverlayServiceCoinFlipKt.scheduleCoinFlipAutoClose(service);
            case 18:
                return SidebarOverlayServiceCompassKt.endExpandedTransition(service);
            case 19:
                return SidebarOverlayServiceCompassKt.finishShowCompassDock(service);
            case 20:
                return SidebarOverlayServiceCompassKt.finishCompassDockAnimIn(service);
            case 21:
                return SidebarOverlayServiceCounterKt.finishAttachCounterDockAndUpdate(service);
            case 22:
                return SidebarOverlayServiceCounterKt.showCounterDockExpandedDone(service);
            case 23:
                return SidebarOverlayServiceCounterKt.reattachCounterDock(service);
            // Codes 24 and 25 send media actions through the cutout helpers; 26 to 28 are media
            // dock steps.
            case 24:
                return SidebarOverlayServiceMediaCutoutKt.sendPreviousMediaAction(service);
            case 25:
                return SidebarOverlayServiceMediaCutoutKt.sendNextMediaAction(service);
            case 26:
                return SidebarOverlayServiceMediaKt.resetExpandedTransitioning(service);
            case 27:
                return SidebarOverlayServiceMediaKt.attachMediaDockNow(service);
            case 28:
                return SidebarOverlayServiceMediaKt.finishMediaDockAttach(service);
            // Code 29 and every value outside 0 to 28, negatives included, end in
            // invokeParakeetAction rather than failing.
            default:
                return SidebarOverlayServiceParakeetKt.invokeParakeetAction(service);
        }
    }
}
