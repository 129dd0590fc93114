/*
 * Runnable that carries the service, a text value, a label and a Function1 callback and, when run,
 * hands them to one of three helpers picked by kind. Every branch receives the same four values in
 * the same order, so only the kind decides which helper consumes them.
 */
package com.brivotix.app.overlay;

import com.brivotix.app.SidebarOverlayService;

import kotlin.jvm.functions.Function1;

public final class ServiceTextRunnable implements Runnable {
    // Selects which transcript action run() dispatches to.
    public final int kind;
    public final SidebarOverlayService service;
    public final String text;
    public final Function1 callback;
    public final String label;

    /**
     * Parameter order differs between constructors: here label comes before callback, while the
     * shorter constructor takes callback before label.
     */
    public ServiceTextRunnable(SidebarOverlayService service, int kind, String text, String label, Function1 callback) {
        this.kind = kind;
        this.service = service;
        this.text = text;
        this.callback = callback;
        this.label = label;
    }

    /**
     * Fixes kind at 1, so instances built this way always call transcribeWithSpeechmatics3.
     */
    public ServiceTextRunnable(SidebarOverlayService service, String text, Function1 callback, String label) {
        this.kind = 1;
        this.text = text;
        this.service = service;
        this.label = label;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                SidebarOverlayServiceAgentParakeetKt.deliverTranscript(this.service, this.text, this.callback, this.label);
                return;
            case 1:
                SidebarOverlayServiceAudioFlowKt.transcribeWithSpeechmatics3(this.service, this.text, this.callback, this.label);
                return;
            // Kind 2 and any other unlisted code go to storePendingAudioPath.
            default:
                SidebarOverlayServiceParakeetKt.storePendingAudioPath(this.service, this.text, this.callback, this.label);
                return;
        }
    }
}
