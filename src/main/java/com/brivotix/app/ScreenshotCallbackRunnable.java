/*
 * Runnable that reports a screenshot outcome without a bitmap to a Kotlin one-argument callback,
 * through one of six notifiers on the accessibility service side or the overlay service.
 */
package com.brivotix.app;

import kotlin.jvm.functions.Function1;

public final class ScreenshotCallbackRunnable implements Runnable {

    public final int kind;

    public final Function1 callback;

    public ScreenshotCallbackRunnable(Function1 function, int kind) {
        this.kind = kind;
        this.callback = function;
    }

    @Override
    public final void run() {
        // Kinds 0 to 3 go to the accessibility service side, 4 to runScreenshotCallback, and any
        // other value to runScreenshotCallbackFallback.
        switch (kind) {
            case 0: SidePlusAccessibilityService.invokeScreenshotCallback(callback); return;
            case 1: SidePlusAccessibilityService$takeScreenshotBitmap$1.notifyFailure(callback); return;
            case 2: SidePlusAccessibilityService$takeScreenshotBitmap$1.notifyEmptySuccess(callback); return;
            case 3: SidePlusAccessibilityService$takeScreenshotCompat$1.notifyPathFailure(callback); return;
            case 4: SidebarOverlayService.runScreenshotCallback(callback); return;
            default: SidebarOverlayService.runScreenshotCallbackFallback(callback); return;
        }
    }
}
