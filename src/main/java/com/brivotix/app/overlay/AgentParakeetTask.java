/*
 * Packages one voice-capture request so it can be posted as a Runnable and carried out later.
 * Every value is captured in final fields at construction. run() hands all seven values, unchanged
 * and in constructor order, to SidebarOverlayServiceAgentParakeetKt.runCapture, which receives the
 * result, partial and error callbacks.
 */
package com.brivotix.app.overlay;

import android.content.Context;

import com.brivotix.app.SidebarOverlayService;

import kotlin.jvm.functions.Function1;

public final class AgentParakeetTask implements Runnable {
    public final Context context;
    public final Function1 onError;
    public final Function1 onPartial;
    public final Function1 onResult;
    public final String prompt;
    public final SidebarOverlayService service;
    public final long timeout;

    /**
     * Context comes first and the service second, the same order used in run(). The timeout is
     * stored as given, with no unit conversion.
     */
    public AgentParakeetTask(Context context, SidebarOverlayService sidebarOverlayService, long timeout, String str, Function1 onResult, Function1 onPartial, Function1 onError) {
        this.context = context;
        this.service = sidebarOverlayService;
        this.timeout = timeout;
        this.prompt = str;
        this.onResult = onResult;
        this.onPartial = onPartial;
        this.onError = onError;
    }

    @Override
    public final void run() {
        SidebarOverlayServiceAgentParakeetKt.runCapture(this.context, this.service, this.timeout, this.prompt, this.onResult, this.onPartial, this.onError);
    }
}
