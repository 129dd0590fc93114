/*
 * Defers one of five companion setters, each of which takes the same long value.
 */
package com.brivotix.app;

public final class ServiceLongActionRunnable implements Runnable {
    public final int action;
    public final long value;

    /**
     * Value comes first and the action code second, the reverse of the field order.
     */
    public ServiceLongActionRunnable(long value, int action) {
        this.action = action;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Codes 0 to 3 reach the context menu, launcher apps, context edit and context menu tab
        // setters; 4 and anything else reach the time setter.
        switch (this.action) {
            case 0:
                SidebarOverlayService.Companion.SetContextMenuVisible$lambda$109(this.value);
                return;
            case 1:
                SidebarOverlayService.Companion.SetLauncherApps$lambda$7(this.value);
                return;
            case 2:
                SidebarOverlayService.Companion.SetContextEdit$lambda$116(this.value);
                return;
            case 3:
                SidebarOverlayService.Companion.SetContextMenuTab$lambda$110(this.value);
                return;
            default:
                SidebarOverlayService.Companion.SetTimeMcs$lambda$129(this.value);
                return;
        }
    }
}
