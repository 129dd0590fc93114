/*
 * Lets eleven dock and audio steps be passed as no-argument ActionCallbacks, each chosen by a kind
 * code and applied to one target object. Kinds 0 to 9 treat the target as the overlay service. The
 * remaining case treats the target as a SpeechRecognizer.
 */
package com.brivotix.app.overlay;

import android.speech.SpeechRecognizer;

import com.brivotix.app.SidebarOverlayService;

import callback.ActionCallback;

public final class ServiceValueSupplier implements ActionCallback {
    public final int kind;
    /**
     * Typed as Object because its class depends on kind. A mismatched pair fails with
     * ClassCastException only when invoke() runs, not at construction.
     */
    public final Object target;

    public ServiceValueSupplier(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object invoke() {
        // Codes are grouped by helper: 0 to 2 are scuttle run, 3 to 5 timer dock, 6 to 8 torch
        // dock and 9 the volume intro. Any other value, for example 10, calls transcribeOnce3 with
        // the target as a recognizer.
        switch (this.kind) {
            case 0:
                return SidebarOverlayServiceScuttleRunKt.startLoopAfterAttach((SidebarOverlayService) this.target);
            case 1:
                return SidebarOverlayServiceScuttleRunKt.restoreExpandedState((SidebarOverlayService) this.target);
            case 2:
                return SidebarOverlayServiceScuttleRunKt.attachScuttleDockAction((SidebarOverlayService) this.target);
            case 3:
                return SidebarOverlayServiceTimerDockKt.endExpandedTransition((SidebarOverlayService) this.target);
            case 4:
                return SidebarOverlayServiceTimerDockKt.attachTimerDockFromShow((SidebarOverlayService) this.target);
            case 5:
                return SidebarOverlayServiceTimerDockKt.completeTimerDockShow((SidebarOverlayService) this.target);
            case 6:
                return SidebarOverlayServiceTorchDockKt.finishTorchDockAttach((SidebarOverlayService) this.target);
            case 7:
                return SidebarOverlayServiceTorchDockKt.resetExpandedTransitioning((SidebarOverlayService) this.target);
            case 8:
                return SidebarOverlayServiceTorchDockKt.attachTorchDockAction((SidebarOverlayService) this.target);
            case 9:
                return SidebarOverlayServiceVolumeKt.forwardVolumeSliderMinimalIntro((SidebarOverlayService) this.target);
            default:
                return SidebarOverlayServiceAudioFlowKt.transcribeOnce3((SpeechRecognizer) this.target);
        }
    }
}
