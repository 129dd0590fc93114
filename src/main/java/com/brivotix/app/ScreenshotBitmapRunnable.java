/*
 * Runnable that hands a captured Bitmap to a Kotlin one-argument callback through one of three
 * delivery methods, one on the accessibility screenshot path and two on SidebarOverlayService.
 */
package com.brivotix.app;

import android.graphics.Bitmap;

import kotlin.jvm.functions.Function1;

public final class ScreenshotBitmapRunnable implements Runnable {

    public final int kind;

    public final Function1 callback;

    public final Bitmap bitmap;

    public ScreenshotBitmapRunnable(Function1 function, Bitmap bitmap, int kind) {
        this.kind = kind;
        this.callback = function;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        // Kind 0 uses the accessibility path, 1 deliverScreenshotBitmap, and any other value
        // deliverCapturedBitmap.
        switch (kind) {
            case 0: SidePlusAccessibilityService$takeScreenshotBitmap$1.notifyBitmap(callback, bitmap); return;
            case 1: SidebarOverlayService.deliverScreenshotBitmap(callback, bitmap); return;
            default: SidebarOverlayService.deliverCapturedBitmap(callback, bitmap); return;
        }
    }
}
