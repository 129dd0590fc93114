/*
 * Packages one of seven parameterless hide operations on the overlay service companion so it can
 * run later through run().
 */
package com.brivotix.app;

public final class ServiceActionRunnable implements Runnable {
    /**
     * Fixed at construction; picks which hide operation run() performs.
     */
    public final int action;

    public ServiceActionRunnable(int i) {
        this.action = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Codes 0 to 5 cover the context menu, edit overlay, edit menu, dragging sidebar, delete
        // target and color overlay. Code 6 and any other value hide the dragging folder overlay.
        switch (this.action) {
            case 0:
                SidebarOverlayService.Companion.HideContextMenu$lambda$143();
                return;
            case 1:
                SidebarOverlayService.Companion.HideContextEditOverlay$lambda$117();
                return;
            case 2:
                SidebarOverlayService.Companion.HideContextEditMenu$lambda$114();
                return;
            case 3:
                SidebarOverlayService.Companion.HideDraggingSidebar$lambda$32();
                return;
            case 4:
                SidebarOverlayService.Companion.HideDraggingDeleteTarget$lambda$37();
                return;
            case 5:
                SidebarOverlayService.Companion.HideColorOverlay$lambda$180();
                return;
            default:
                SidebarOverlayService.Companion.HideDraggingFolderOverlay$lambda$56();
                return;
        }
    }
}
