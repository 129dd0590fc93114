/*
 * ActionCallback that holds the service and another ActionCallback and, when invoked, passes both
 * to one of four helpers chosen by kind, returning that helper's result. The wrapped callback is
 * not invoked here; whether and when it runs is left to the chosen helper.
 */
package com.brivotix.app.overlay;

import com.brivotix.app.SidebarOverlayService;

import callbacks.ActionCallback;

public final class ServiceNestedInvoker implements ActionCallback {
    // Selects which action invoke() runs with the wrapped callback.
    public final int kind;
    public final SidebarOverlayService service;
    public final ActionCallback callback;

    public ServiceNestedInvoker(SidebarOverlayService service, ActionCallback callback, int kind) {
        this.kind = kind;
        this.service = service;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return SidebarOverlayServiceAgentKt.runAudioStopAction(service, callback);
            case 1:
                return SidebarOverlayServiceAudioFlowKt.runAudioFlowWithCallback(service, callback);
            case 2:
                return SidebarOverlayServiceAudioFlowKt.beginAudioFlowCallback(service, callback);
            // Kind 3 and any other unlisted value, negatives included, go to
            // fallbackToAndroidTranscribe.
            default:
                return SidebarOverlayServiceAudioFlowKt.fallbackToAndroidTranscribe(service, callback);
        }
    }
}
