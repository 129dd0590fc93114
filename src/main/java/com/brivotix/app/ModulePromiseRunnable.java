/*
 * Defers one of three onParamSet follow-up calls on the overlay module. Each call receives the
 * module and the React Native promise captured at construction.
 */
package com.brivotix.app;

import com.facebook.react.bridge.Promise;

public final class ModulePromiseRunnable implements Runnable {
    public final int action;
    public final SidebarOverlayModule module;
    public final Promise promise;

    public ModulePromiseRunnable(SidebarOverlayModule sidebarOverlayModule, Promise promise, int i) {
        this.action = i;
        this.module = sidebarOverlayModule;
        this.promise = promise;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.action;
        // Action 0 and 1 are explicit; 2 and every other value run the third variant, so an
        // out-of-range code still runs that variant rather than nothing.
        if (i == 0) {
            SidebarOverlayModule.onParamSet$lambda$53(this.module, this.promise);
        } else if (i == 1) {
            SidebarOverlayModule.onParamSet$lambda$54(this.module, this.promise);
        } else {
            SidebarOverlayModule.onParamSet$lambda$55(this.module, this.promise);
        }
    }
}
