/*
 * Posts one of four completion steps for an ActionCallback without holding the service. Kinds 0
 * and 1 go to the audio-flow helpers, and 2 and 3 go to the two tool-dock slide-out end handlers.
 */
package com.brivotix.app.overlay;

import callback.ActionCallback;

public final class AudioFlowTask implements Runnable {
    public final ActionCallback callback;
    public final int kind;

    public AudioFlowTask(ActionCallback actionCallback, int i) {
        this.kind = i;
        this.callback = actionCallback;
    }

    @Override
    public final void run() {
        // Any value other than 0, 1 or 2, including negatives, reaches the second slide-out end
        // handler.
        switch (this.kind) {
            case 0:
                SidebarOverlayServiceAudioFlowKt.invokeAudioFlowCallback(this.callback);
                return;
            case 1:
                SidebarOverlayServiceAudioFlowKt.completeAudioFlowCallback(this.callback);
                return;
            case 2:
                SidebarOverlayServiceToolDockAnimKt$animateToolDockOut$runOut$set$1$1.postEndCallback(this.callback);
                return;
            default:
                SidebarOverlayServiceToolDockAnimKt$animateToolDockOut$runOut$set$2$1.postEndCallback(this.callback);
                return;
        }
    }
}
