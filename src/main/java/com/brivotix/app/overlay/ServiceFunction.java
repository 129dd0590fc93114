/*
 * Function1 adapter that, for a kind code fixed at construction, casts its single argument to the
 * type the chosen helper expects and calls that helper with the service, returning its result.
 * Depending on kind the argument must be a boxed Float, an ActionCallback, a String, a
 * FeedFlagsUiState, an ImageView or a boxed Integer, so the caller has to supply the matching
 * type.
 */
package com.brivotix.app.overlay;

import android.widget.ImageView;

import com.brivotix.app.SidebarOverlayService;
import com.brivotix.app.feedflags.FeedFlagsUiState;

import kotlin.jvm.functions.Function1;
import callbacks.ActionCallback;

public final class ServiceFunction implements Function1 {
    // Selects which action invoke() runs; the argument is cast accordingly.
    public final int kind;
    public final SidebarOverlayService service;

    public ServiceFunction(SidebarOverlayService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                // Float kinds are 0, 3, 4, 7 and 9; each unboxes with floatValue() before the
                // call. ActionCallback kinds are 1, 2, 5 and 8.
                return SidebarOverlayServiceAgentKt.pushAudioRms(this.service, ((Float) obj).floatValue());
            case 1:
                return SidebarOverlayServiceAgentKt.setAudioStopAction(this.service, (ActionCallback) obj);
            case 2:
                return SidebarOverlayServiceAudioFlowKt.handleAudioFlowCallback(this.service, (ActionCallback) obj);
            case 3:
                return SidebarOverlayServiceAudioFlowKt.onSpeechmaticsRmsChanged(this.service, ((Float) obj).floatValue());
            case 4:
                return SidebarOverlayServiceAudioFlowKt.onAudioFlowValueChanged(this.service, ((Float) obj).floatValue());
            case 5:
                return SidebarOverlayServiceAudioFlowKt.handleAudioFlowEnd(this.service, (ActionCallback) obj);
            case 6:
                return SidebarOverlayServiceAudioFlowKt.handleAudioTranscript(this.service, (String) obj);
            case 7:
                return SidebarOverlayServiceAudioFlowKt.updateAudioRmsLevel(this.service, ((Float) obj).floatValue());
            case 8:
                return SidebarOverlayServiceAudioFlowKt.startAudioFlow(this.service, (ActionCallback) obj);
            case 9:
                return SidebarOverlayServiceAudioFlowKt.updateSpeechmaticsRms(this.service, ((Float) obj).floatValue());
            case 10:
                return SidebarOverlayServiceFeedFlagsKt.onUiStateUpdate(this.service, (FeedFlagsUiState) obj);
            case 11:
                // Kinds 11 to 13 take the ImageView first and the service second, the reverse of
                // the other branches.
                return SidebarOverlayServiceMediaKt.onSeekForwardClick((ImageView) obj, this.service);
            case 12:
                return SidebarOverlayServiceMediaKt.onPlayPauseClick((ImageView) obj, this.service);
            case 13:
                return SidebarOverlayServiceMediaKt.onSeekBackwardClick((ImageView) obj, this.service);
            // Kind 14 and any unlisted code expect a boxed Integer, unboxed before
            // persistHighScoreAction is called.
            default:
                return SidebarOverlayServiceScuttleRunKt.persistHighScoreAction(this.service, ((Integer) obj).intValue());
        }
    }
}
