/*
 * Runnable that carries a Kotlin Function1 callback and, when run, hands it to one of thirteen
 * static helpers chosen by a kind code fixed at construction. The helpers live in the agent
 * Parakeet, audio flow and Parakeet Kotlin files, and each receives only the callback, so the
 * runnable itself produces no result.
 */
package com.brivotix.app.overlay;

import kotlin.jvm.functions.Function1;

public final class ParakeetActionRunnable implements Runnable {
    // Selects which notification run() delivers to the callback.
    public final int kind;
    /**
     * Raw Function1 with no type arguments, so nothing here checks at compile time what the
     * callback accepts.
     */
    public final Function1 callback;

    public ParakeetActionRunnable(Function1 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kinds 0 to 4 go to the agent Parakeet helpers, 5 to 7 to the audio flow helpers and 8 to
        // 11 to the Parakeet helpers; 12 and any value outside 0 to 11, negatives included, end in
        // notifyEmpty.
        switch (kind) {
            case 0:
                SidebarOverlayServiceAgentParakeetKt.notifyModelNotReady(callback);
                return;
            case 1:
                SidebarOverlayServiceAgentParakeetKt.notifyMinBufferFailed(callback);
                return;
            case 2:
                SidebarOverlayServiceAgentParakeetKt.notifyRecordBuildFailed(callback);
                return;
            case 3:
                SidebarOverlayServiceAgentParakeetKt.notifyFocusDenied(callback);
                return;
            case 4:
                SidebarOverlayServiceAgentParakeetKt.notifyCaptureStopped(callback);
                return;
            case 5:
                SidebarOverlayServiceAudioFlowKt.captureSpeechmaticsAudioInService2(callback);
                return;
            case 6:
                SidebarOverlayServiceAudioFlowKt.onSpeechmaticsCaptureStarted(callback);
                return;
            case 7:
                SidebarOverlayServiceAudioFlowKt.runSpeechmaticsCaptureCallback(callback);
                return;
            case 8:
                SidebarOverlayServiceParakeetKt.notifyNull(callback);
                return;
            case 9:
                SidebarOverlayServiceParakeetKt.notifyAborted(callback);
                return;
            case 10:
                SidebarOverlayServiceParakeetKt.notifyFailed(callback);
                return;
            case 11:
                SidebarOverlayServiceParakeetKt.notifyEnded(callback);
                return;
            default:
                SidebarOverlayServiceParakeetKt.notifyEmpty(callback);
                return;
        }
    }
}
