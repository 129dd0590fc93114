/*
 * Defers a background color step. On run(), the service, an int index and a float are passed to
 * the companion's background color handler, with no check on the index or float range.
 */
package com.brivotix.app;

public final class ServiceIntFloatRunnable implements Runnable {
    public final SidebarOverlayService service;
    public final int index;
    public final float value;

    public ServiceIntFloatRunnable(SidebarOverlayService service, int i, float f) {
        this.service = service;
        this.index = i;
        this.value = f;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.index;
        float f = this.value;
        SidebarOverlayService.Companion.SetBackgroundColor$lambda$162(this.service, i, f);
    }
}
