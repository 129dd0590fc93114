/*
 * Runnable that applies one of six view-level actions to a captured view so the action can run
 * later. The mode picks a pill layer-type clear, a cutout input-region update, or one of four
 * mindful-feed haptics.
 */
package com.brivotix.app.overlay;

import android.view.View;

public final class SidebarDeferredTask implements Runnable {
    public final View view;

    public SidebarDeferredTask(int mode, View view) {
        this.mode = mode;
        this.view = view;
    }

    // Selects which deferred action runs.
    public final int mode;

    @Override
    public void run() {
        // Modes 0 to 4 map one to one onto the first five calls. Mode 5 and every other value give
        // the tap haptic; for example, mode 9 or -1 also plays mindfulTapHaptic.
        switch (mode) {
            case 0:
                SidebarOverlayServiceHsuiUnifiedShellKt$animateHsuiUnifiedShellExpandOut$anim$1$2.clearPillLayerType(this.view);
                return;
            case 1:
                SidebarOverlayServiceMediaCutoutKt.applyCutoutViewInputRegion(this.view);
                return;
            case 2:
                SidebarOverlayServiceMindfulFeedKt.mindfulLightHaptic(this.view);
                return;
            case 3:
                SidebarOverlayServiceMindfulFeedKt.mindfulTickHaptic(this.view);
                return;
            case 4:
                SidebarOverlayServiceMindfulFeedKt.mindfulBaseHaptic(this.view);
                return;
            default:
                SidebarOverlayServiceMindfulFeedKt.mindfulTapHaptic(this.view);
                return;
        }
    }
}
