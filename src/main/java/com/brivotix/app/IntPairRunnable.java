/*
 * Defers passing one int id to one of two section-interval setters.
 */
package com.brivotix.app;

public final class IntPairRunnable implements Runnable {
    public final int mode;
    public final int value;

    /**
     * Takes the value first and the mode second. Mode 0 sets the section id, and any nonzero mode
     * sets the transparent section id.
     */
    public IntPairRunnable(int value, int mode) {
        this.mode = mode;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.mode != 0) {
            SidebarOverlayModule.setTransparentSectionIntervalId$lambda$16(this.value);
        } else {
            SidebarOverlayModule.setSectionIntervalId$lambda$51(this.value);
        }
    }
}
