/*
 * Holds a promise and an exception and, on run(), hands both to one of five static handlers. Three
 * handlers are in the screen capture module and two are in the overlay module.
 */
package com.brivotix.app;

import com.facebook.react.bridge.Promise;

public final class PromiseErrorRunnable implements Runnable {
    public final int action;
    public final Exception error;
    public final Promise promise;

    /**
     * Arguments come as promise, exception, action; the exception may be any Exception subtype and
     * is forwarded without inspection.
     */
    public PromiseErrorRunnable(Promise promise, Exception exc, int i) {
        this.action = i;
        this.promise = promise;
        this.error = exc;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Cases 0 to 2 target the screen capture module. Case 3 and the default, which catches 4
        // and any other code, target the overlay module's screen-capture-mode and backup handlers.
        switch (this.action) {
            case 0:
                SidePlusScreenCaptureModule.cropImage$lambda$0(this.promise, this.error);
                return;
            case 1:
                SidePlusScreenCaptureModule.captureScreen$lambda$4(this.promise, this.error);
                return;
            case 2:
                SidePlusScreenCaptureModule.captureScreen$lambda$8$lambda$7(this.promise, this.error);
                return;
            case 3:
                SidebarOverlayModule.rejectSetScreenCaptureMode$lambda$78(this.promise, this.error);
                return;
            default:
                SidebarOverlayModule.rejectBackupConfiguration$lambda$76(this.promise, this.error);
                return;
        }
    }
}
