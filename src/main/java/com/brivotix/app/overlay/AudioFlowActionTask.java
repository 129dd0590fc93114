/*
 * Holds one text value and a kind code so that a single Runnable class can schedule any of eight
 * audio-flow steps on the service. run() switches on kind and passes the service and the same text
 * to exactly one SidebarOverlayServiceAudioFlowKt function; instances share no state.
 */
package com.brivotix.app.overlay;

import com.brivotix.app.SidebarOverlayService;

public final class AudioFlowActionTask implements Runnable {
    public final int kind;
    public final SidebarOverlayService service;
    public final String text;

    public AudioFlowActionTask(SidebarOverlayService sidebarOverlayService, int i, String str) {
        this.kind = i;
        this.service = sidebarOverlayService;
        this.text = str;
    }

    @Override
    public final void run() {
        // Codes 0 to 6 each map to one named step. Any other value delivers the text as a
        // transcript. For example, kind 5 shows the text as an error, while kind 9 goes to
        // deliverTranscript.
        switch (this.kind) {
            case 0:
                SidebarOverlayServiceAudioFlowKt.applyAudioIndicatorLabel(this.service, this.text);
                return;
            case 1:
                SidebarOverlayServiceAudioFlowKt.showSnippetSuggestion(this.service, this.text);
                return;
            case 2:
                SidebarOverlayServiceAudioFlowKt.onAudioFlowLabelReady(this.service, this.text);
                return;
            case 3:
                SidebarOverlayServiceAudioFlowKt.showAudioFlowResult(this.service, this.text);
                return;
            case 4:
                SidebarOverlayServiceAudioFlowKt.handleAudioFlowText(this.service, this.text);
                return;
            case 5:
                SidebarOverlayServiceAudioFlowKt.showAudioFlowError(this.service, this.text);
                return;
            case 6:
                SidebarOverlayServiceAudioFlowKt.showGeminiAudioFlowResult(this.service, this.text);
                return;
            default:
                SidebarOverlayServiceAudioFlowKt.deliverTranscript(this.service, this.text);
                return;
        }
    }
}
