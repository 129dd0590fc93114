/*
 * Packs one of seven SidePlusAccessibilityService tasks into a Runnable, so a caller can post or
 * schedule it; the kind code set at construction decides which static service method run() calls
 * with the stored service.
 */
package com.brivotix.app;

public final class AccessibilityActionRunnable implements Runnable {

    public final int kind;

    public final SidePlusAccessibilityService service;

    public AccessibilityActionRunnable(int kind, SidePlusAccessibilityService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        // Kinds 0 to 5 each map to one task; any other value, including 6 or a negative number,
        // falls to the pending feed-flags scan.
        switch (kind) {
            case 0: SidePlusAccessibilityService.hideSnippetSuggestionOverlayNow(service); return;
            case 1: SidePlusAccessibilityService.runSnippetAutoClose(service); return;
            case 2: SidePlusAccessibilityService.runSensitiveOverlayHide(service); return;
            case 3: SidePlusAccessibilityService.runFeedFlagsHeartbeatTick(service); return;
            case 4: SidePlusAccessibilityService.runSnippetEvaluation(service); return;
            case 5: SidePlusAccessibilityService.runPendingVolumeDownFallback(service); return;
            default: SidePlusAccessibilityService.runFeedFlagsPendingScan(service); return;
        }
    }
}
