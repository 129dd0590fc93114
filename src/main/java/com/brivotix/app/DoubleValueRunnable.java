/*
 * Holds one double and, on run(), passes it to the transparent snap-hide dim maximum setter; no
 * range check is done here.
 */
package com.brivotix.app;

public final class DoubleValueRunnable implements Runnable {
    public final double value;

    public DoubleValueRunnable(double d) {
        this.value = d;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SidebarOverlayModule.setTransparentSnapHideDimMax$lambda$18(this.value);
    }
}
