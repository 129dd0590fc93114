/*
 * Runs one of three SidePlusScreenCaptureModule capture steps with a Promise and the module,
 * chosen by kind. Kind 0 calls captureDisplayAndReply, and kind 1 calls startCapture$lambda$0. Any
 * other kind calls captureToCacheAsync$lambda$0. Each step takes the promise before the module.
 */
package com.brivotix.app;

import com.facebook.react.bridge.Promise;

public final class SidePlusScreenCaptureTask implements Runnable {
    public final int kind;
    public final SidePlusScreenCaptureModule module;
    public final Promise promise;

    /**
     * Fixes kind to 1, so an instance built this way always runs startCapture$lambda$0.
     */
    public SidePlusScreenCaptureTask(Promise promise, SidePlusScreenCaptureModule sidePlusScreenCaptureModule) {
        this.kind = 1;
        this.promise = promise;
        this.module = sidePlusScreenCaptureModule;
    }

    /**
     * The kind is chosen by the caller. For example, 0 runs captureDisplayAndReply and 2 runs
     * captureToCacheAsync$lambda$0.
     */
    public SidePlusScreenCaptureTask(SidePlusScreenCaptureModule sidePlusScreenCaptureModule, Promise promise, int i) {
        this.kind = i;
        this.module = sidePlusScreenCaptureModule;
        this.promise = promise;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                SidePlusScreenCaptureModule.captureDisplayAndReply(this.promise, this.module);
                break;
            case 1:
                SidePlusScreenCaptureModule.startCapture$lambda$0(this.promise, this.module);
                break;
            default:
                SidePlusScreenCaptureModule.captureToCacheAsync$lambda$0(this.promise, this.module);
                break;
        }
    }
}
