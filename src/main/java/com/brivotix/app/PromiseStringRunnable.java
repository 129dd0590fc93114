/*
 * Follows the same pattern as PromiseErrorRunnable for string payloads. It keeps a promise and a
 * message and, on run(), passes them to one of four static handlers.
 */
package com.brivotix.app;

import com.facebook.react.bridge.Promise;

public final class PromiseStringRunnable implements Runnable {
    public final int action;
    public final String message;
    public final Promise promise;

    public PromiseStringRunnable(Promise promise, String str, int i) {
        this.action = i;
        this.promise = promise;
        this.message = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Codes 0 and 1 go to screen capture handlers, 2 goes to the screen capture mode handler,
        // and 3 or any other code goes to the backup configuration handler. The message is
        // forwarded without checks.
        switch (this.action) {
            case 0:
                SidePlusScreenCaptureModule.captureScreen$lambda$2(this.promise, this.message);
                return;
            case 1:
                SidePlusScreenCaptureModule.captureScreen$lambda$6(this.promise, this.message);
                return;
            case 2:
                SidebarOverlayModule.resolveSetScreenCaptureMode$lambda$73(this.promise, this.message);
                return;
            default:
                SidebarOverlayModule.resolveBackupConfiguration$lambda$71(this.promise, this.message);
                return;
        }
    }
}
