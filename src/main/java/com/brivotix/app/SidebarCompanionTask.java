/*
 * Posts one of four SidebarOverlayService.Companion scheduled tasks with the service and a long
 * time value, chosen by kind. Kinds 0, 1 and 2 select scheduledTaskOne to scheduledTaskThree, and
 * any other kind selects scheduledTaskFour.
 */
package com.brivotix.app;

public final class SidebarCompanionTask implements Runnable {
    public final int kind;
    public final long time;
    public final SidebarOverlayService service;

    public SidebarCompanionTask(SidebarOverlayService sidebarOverlayService, long j, int i) {
        this.kind = i;
        this.service = sidebarOverlayService;
        // The same time value reaches whichever task runs, unchanged.
        this.time = j;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                SidebarOverlayService.Companion.scheduledTaskOne(this.service, this.time);
                break;
            case 1:
                SidebarOverlayService.Companion.scheduledTaskTwo(this.service, this.time);
                break;
            case 2:
                SidebarOverlayService.Companion.scheduledTaskThree(this.service, this.time);
                break;
            default:
                SidebarOverlayService.Companion.scheduledTaskFour(this.service, this.time);
                break;
        }
    }
}
