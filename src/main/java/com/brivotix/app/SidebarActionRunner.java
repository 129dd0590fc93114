/*
 * Pairs a SidebarOverlayService with an x5.a_2 callback as a Runnable, and by kind hands both to
 * one of five SidebarOverlayService task methods. Kinds 0 to 3 map to callbackTaskOne through
 * callbackTaskFour. Every other value, negatives included, maps to callbackTaskFive.
 */
package com.brivotix.app;

public final class SidebarActionRunner implements Runnable {
    public final int kind;
    public final SidebarOverlayService service;
    public final x5.a_2 callback;

    public SidebarActionRunner(SidebarOverlayService sidebarOverlayService, x5.a_2 callback, int i) {
        this.kind = i;
        this.service = sidebarOverlayService;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                SidebarOverlayService.callbackTaskOne(this.service, this.callback);
                break;
            case 1:
                SidebarOverlayService.callbackTaskTwo(this.service, this.callback);
                break;
            case 2:
                SidebarOverlayService.callbackTaskThree(this.service, this.callback);
                break;
            case 3:
                SidebarOverlayService.callbackTaskFour(this.service, this.callback);
                break;
            default:
                SidebarOverlayService.callbackTaskFive(this.service, this.callback);
                break;
        }
    }
}
