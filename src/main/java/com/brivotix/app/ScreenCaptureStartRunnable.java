/*
 * Holds a name, a rectangle given by x, y, width and height, the screen capture module and a
 * promise. On run() it forwards all seven to the module's cropImage follow-up step, keeping the
 * argument order shown in the call.
 */
package com.brivotix.app;

import com.facebook.react.bridge.Promise;

public final class ScreenCaptureStartRunnable implements Runnable {
    public final String name;
    public final int x;
    public final int y;
    public final SidePlusScreenCaptureModule module;
    public final int width;
    public final int height;
    public final Promise promise;

    /**
     * No bounds are checked here, so a negative width or a rectangle past the screen edge reaches
     * the crop step as given, and that step's rules apply.
     */
    public ScreenCaptureStartRunnable(String name, int x, int y, SidePlusScreenCaptureModule sidePlusScreenCaptureModule, int width, int height, Promise promise) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.module = sidePlusScreenCaptureModule;
        this.width = width;
        this.height = height;
        this.promise = promise;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int height = this.height;
        Promise promise = this.promise;
        SidePlusScreenCaptureModule.cropImage$lambda$1(this.name, this.x, this.y, this.module, this.width, height, promise);
    }
}
