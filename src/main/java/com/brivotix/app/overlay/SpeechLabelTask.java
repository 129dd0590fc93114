/*
 * Freezes the eight values of one voice-to-text step so it can run later as a Runnable. run()
 * forwards them, together with the service and in constructor order, to
 * processVoiceToTextTranscript2 and does nothing else.
 */
package com.brivotix.app.overlay;

import com.brivotix.app.SidebarOverlayService;

import kotlin.Pair;

import callback.ActionCallback;

public final class SpeechLabelTask implements Runnable {
    public final ActionCallback callback;
    public final boolean inSnippet;
    public final String label;
    public final String phase;
    /**
     * A Kotlin Pair whose element types are not fixed here. It is passed through untouched, so
     * whatever the caller stores must match what processVoiceToTextTranscript2 reads.
     */
    public final Pair prompt;
    public final String readyToHandle;
    public final String refineHint;
    public final SidebarOverlayService service;
    public final String waiting;

    /**
     * All strings are stored as given, including null or empty ones. Nothing is checked at this
     * point, so any check on them happens only after run() forwards them.
     */
    public SpeechLabelTask(boolean inSnippet, SidebarOverlayService sidebarOverlayService, String phase, String label, Pair pair, String refineHint, String readyToHandle, String waiting, ActionCallback actionCallback) {
        this.inSnippet = inSnippet;
        this.service = sidebarOverlayService;
        this.phase = phase;
        this.label = label;
        this.prompt = pair;
        this.refineHint = refineHint;
        this.readyToHandle = readyToHandle;
        this.waiting = waiting;
        this.callback = actionCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SidebarOverlayServiceAudioFlowKt.processVoiceToTextTranscript2(this.inSnippet, this.service, this.phase, this.label, this.prompt, this.refineHint, this.readyToHandle, this.waiting, this.callback);
    }
}
