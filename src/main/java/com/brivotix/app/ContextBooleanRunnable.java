/*
 * Carries a boolean flag and the React application context, and on run() applies the flag through
 * one of three overlay module setters. The setter is selected by an index fixed at construction.
 */
package com.brivotix.app;

import com.facebook.react.bridge.ReactApplicationContext;

public final class ContextBooleanRunnable implements Runnable {
    public final ReactApplicationContext context;
    public final boolean enabled;
    public final int index;

    /**
     * Parameter order (flag, context, index) differs from the field order; the index picks the
     * setter, and the context travels with the flag into whichever setter runs.
     */
    public ContextBooleanRunnable(boolean z, ReactApplicationContext reactApplicationContext, int i) {
        this.index = i;
        this.enabled = z;
        this.context = reactApplicationContext;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Index 0 and 1 are explicit; 2 and any unlisted value, such as 7, go to the launcher
        // auto-switch setter.
        switch (this.index) {
            case 0:
                SidebarOverlayModule.setAitronPartialWakeLockEnabled$lambda$25(this.enabled, this.context);
                return;
            case 1:
                SidebarOverlayModule.setSuppressClickSoundOnAutocollapseEnabled$lambda$26(this.enabled, this.context);
                return;
            default:
                SidebarOverlayModule.setAutoSwitchLauncherOnActionEnabled$lambda$28(this.enabled, this.context);
                return;
        }
    }
}
