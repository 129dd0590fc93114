/*
 * Runnable holding a ViewGroup whose concrete type depends on the mode. Mode 0 expects a
 * CutoutHitCircleHost, 1 a LinearLayout, and any other value a LucentDockGlowLayer.
 */
package com.brivotix.app.overlay;

import android.view.ViewGroup;
import android.widget.LinearLayout;

public final class SidebarGroupTask implements Runnable {
    public final ViewGroup group;

    public SidebarGroupTask(ViewGroup group, int mode) {
        this.mode = mode;
        this.group = group;
    }

    // Selects which action runs and how the group is cast.
    public final int mode;

    @Override
    public void run() {
        // The cast happens only when the task runs, so a mismatched group and mode throws
        // ClassCastException on whichever thread runs it.
        switch (mode) {
            case 0:
                SidebarOverlayServiceMediaCutoutKt.applyCutoutInputRegionTask((CutoutHitCircleHost) this.group);
                return;
            case 1:
                SidebarOverlayServiceAudioFlowKt.revealSnippetSuggestionLayout((LinearLayout) this.group);
                return;
            default:
                SidebarOverlayServiceLucentGlowKt.postKickLucent((LucentDockGlowLayer) this.group);
                return;
        }
    }
}
