/*
 * Schedules one of two audio-flow pipelines with the same three strings and Pair: kind 0 runs the
 * Gemini variant, and any other value runs runAudioFlowPipeline.
 */
package com.brivotix.app.overlay;

import com.brivotix.app.SidebarOverlayService;

import kotlin.Pair;

public final class StringPairTask implements Runnable {
    public final String arg1;
    public final String arg2;
    public final String arg3;
    public final Pair arg4;
    public final int kind;
    public final SidebarOverlayService service;

    /**
     * kind is the last constructor argument but the first thing run() reads. The strings keep
     * positions arg1 to arg3 in both calls, so callers must order them as the chosen pipeline
     * expects.
     */
    public StringPairTask(SidebarOverlayService sidebarOverlayService, String arg1, String arg2, String arg3, Pair pair, int i) {
        this.kind = i;
        this.service = sidebarOverlayService;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg4 = pair;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SidebarOverlayServiceAudioFlowKt.runGeminiAudioFlow(this.service, this.arg1, this.arg2, this.arg3, this.arg4);
                return;
            default:
                SidebarOverlayServiceAudioFlowKt.runAudioFlowPipeline(this.service, this.arg1, this.arg2, this.arg3, this.arg4);
                return;
        }
    }
}
