/*
 * Passes a Promise to one of four SidePlusScreenCaptureModule helpers chosen by kind, for use as a
 * posted task. Kinds 0 to 2 pick resolveNullNoBitmap, resolveNull and resolveNullNoFile. Any other
 * value, not only 3, picks resolveNullBounds.
 */
package com.brivotix.app;

import com.facebook.react.bridge.Promise;

public final class SidePlusScreenCaptureRunner implements Runnable {
    public final int kind;
    public final Promise promise;

    public SidePlusScreenCaptureRunner(int i, Promise promise) {
        this.kind = i;
        this.promise = promise;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                SidePlusScreenCaptureModule.resolveNullNoBitmap(this.promise);
                break;
            case 1:
                SidePlusScreenCaptureModule.resolveNull(this.promise);
                break;
            case 2:
                SidePlusScreenCaptureModule.resolveNullNoFile(this.promise);
                break;
            default:
                SidePlusScreenCaptureModule.resolveNullBounds(this.promise);
                break;
        }
    }
}
