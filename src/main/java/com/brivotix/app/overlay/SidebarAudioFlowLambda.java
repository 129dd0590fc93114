/*
 * Wraps the start of the audio-flow pipeline as a one-argument Kotlin function. The service,
 * label, tag and range are fixed when the object is built, and the single argument supplied later
 * is cast to String and used as the path.
 */
package com.brivotix.app.overlay;

import com.brivotix.app.SidebarOverlayService;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

public final class SidebarAudioFlowLambda implements Function1 {
    // Selects which pipeline entry point runs.
    public final int mode;
    public final SidebarOverlayService service;
    public final String label;
    public final String tag;
    public final Pair range;

    public SidebarAudioFlowLambda(SidebarOverlayService service, String label, String tag, Pair range, int mode) {
        this.mode = mode;
        this.service = service;
        this.label = label;
        this.tag = tag;
        this.range = range;
    }

    @Override
    public Object invoke(Object path) {
        // Mode 0 launches the pipeline and any other mode relaunches it. Whatever the called
        // function returns is returned unchanged, and a non-String argument throws
        // ClassCastException before either call is made.
        switch (mode) {
            case 0:
                return SidebarOverlayServiceAudioFlowKt.launchAudioFlowPipeline(this.service, this.label, this.tag, (String) path, this.range);
            default:
                return SidebarOverlayServiceAudioFlowKt.relaunchAudioFlowPipeline(this.service, this.label, this.tag, (String) path, this.range);
        }
    }
}
