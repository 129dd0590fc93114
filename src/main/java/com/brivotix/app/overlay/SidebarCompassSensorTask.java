/*
 * Delivers one float reading to one of two receivers as a Runnable. Mode 0 treats the target as
 * the overlay service and calls dispatchSensorAzimuth; any other mode treats it as a Function1
 * callback and calls notifyRms.
 */
package com.brivotix.app.overlay;

import com.brivotix.app.SidebarOverlayService;

import kotlin.jvm.functions.Function1;

public final class SidebarCompassSensorTask implements Runnable {
    /**
     * Typed as Object so one class serves both receivers. The cast in run throws
     * ClassCastException if the mode and the target type do not match.
     */
    public final Object target;
    public final float value;

    public SidebarCompassSensorTask(Object target, float value, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    // Selects how the target is interpreted.
    public final int mode;

    @Override
    public void run() {
        switch (mode) {
            case 0:
                SidebarOverlayServiceCompassKt$startCompassSensor$listener$1.dispatchSensorAzimuth((SidebarOverlayService) this.target, this.value);
                return;
            default:
                SidebarOverlayServiceParakeetKt.notifyRms((Function1) this.target, this.value);
                return;
        }
    }
}
