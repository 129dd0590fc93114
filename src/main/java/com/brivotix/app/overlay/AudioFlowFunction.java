/*
 * Adapts audio-flow steps to Kotlin's one-argument function type so they can be passed where a
 * Function1 is expected. invoke() always casts its argument to String. It reads the stored
 * callback as a Function1 for kinds 0 and 1, and as a String for every other kind.
 */
package com.brivotix.app.overlay;

import com.brivotix.app.SidebarOverlayService;

import kotlin.jvm.functions.Function1;

public final class AudioFlowFunction implements Function1 {
    public final Object callback;
    public final int kind;
    public final SidebarOverlayService service;

    public AudioFlowFunction(SidebarOverlayService sidebarOverlayService, Object obj, int i) {
        this.kind = i;
        this.service = sidebarOverlayService;
        this.callback = obj;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // An instance built with any kind other than 0 or 1 must store a String in callback;
        // otherwise the cast in the default branch throws ClassCastException when invoke() runs.
        switch (this.kind) {
            case 0:
                return SidebarOverlayServiceAudioFlowKt.transcribeWithAndroidFallback(this.service, (String) obj, (Function1) this.callback);
            case 1:
                return SidebarOverlayServiceAudioFlowKt.transcribeSpeechmaticsOrAndroid(this.service, (String) obj, (Function1) this.callback);
            default:
                return SidebarOverlayServiceAgentKt.onVoiceCaptureDone(this.service, (String) this.callback, (String) obj);
        }
    }

    /**
     * Same as the three-argument constructor with kind 1, so invocations go to
     * transcribeSpeechmaticsOrAndroid.
     */
    public AudioFlowFunction(SidebarOverlayService sidebarOverlayService, Function1 function) {
        this.kind = 1;
        this.callback = function;
        this.service = sidebarOverlayService;
    }
}
