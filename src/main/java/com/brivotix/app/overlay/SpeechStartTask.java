/*
 * Holds everything needed to start one speech-recognition pass so the start can be posted and run
 * later. run() passes the recognizer, its intent, the overlay service, the Function1, the listener
 * and the timeout to startTranscribeOnce.
 */
package com.brivotix.app.overlay;

import android.content.Intent;
import android.speech.SpeechRecognizer;

import com.brivotix.app.SidebarOverlayService;
import com.brivotix.app.feedflags.ActionRunnable;

import kotlin.jvm.functions.Function1;

public final class SpeechStartTask implements Runnable {
    public final ActionRunnable listener;
    public final Intent recognizerIntent;
    public final SpeechRecognizer recognizer;
    /**
     * A Function1, distinct from overlayService. It goes to startTranscribeOnce as the fourth
     * argument.
     */
    public final Function1 service;
    public final long timeoutMs;
    public final SidebarOverlayService overlayService;

    /**
     * The recognizer and intent come first and the long timeout last, matching the forwarded call.
     * The timeout is stored without conversion.
     */
    public SpeechStartTask(SpeechRecognizer speechRecognizer, Intent intent, SidebarOverlayService sidebarOverlayService, Function1 service, ActionRunnable actionRunnable, long timeoutMs) {
        this.recognizer = speechRecognizer;
        this.recognizerIntent = intent;
        this.overlayService = sidebarOverlayService;
        this.service = service;
        this.listener = actionRunnable;
        this.timeoutMs = timeoutMs;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SidebarOverlayServiceAudioFlowKt.startTranscribeOnce(this.recognizer, this.recognizerIntent, this.overlayService, this.service, this.listener, this.timeoutMs);
    }
}
