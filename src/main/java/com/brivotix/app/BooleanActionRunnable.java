/*
 * Carries one boolean flag and an action code, and on run() applies the flag through one of three
 * static setters on the overlay module or the service companion.
 */
package com.brivotix.app;

public final class BooleanActionRunnable implements Runnable {
    public final int action;
    public final boolean enabled;

    public BooleanActionRunnable(int i, boolean z) {
        this.action = i;
        this.enabled = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Action 0 and 1 select explicit cases; 2 and any other value, such as -1, go to the
        // partial-fill setter.
        switch (this.action) {
            case 0:
                SidebarOverlayModule.setTransparentSnapHideEnabled$lambda$17(this.enabled);
                return;
            case 1:
                SidebarOverlayModule.setExpandSidebarOnDirectionChangeEnabled$lambda$31(this.enabled);
                return;
            default:
                SidebarOverlayService.Companion.setPartialFillSectionBehind$lambda$119(this.enabled);
                return;
        }
    }
}
