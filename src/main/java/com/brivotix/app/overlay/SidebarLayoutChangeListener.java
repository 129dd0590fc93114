/*
 * Stateless layout-change listener that forwards all nine bounds arguments to an outline
 * invalidator: the glow one for mode 0 and the clip one otherwise.
 */
package com.brivotix.app.overlay;

import android.view.View;

public final class SidebarLayoutChangeListener implements View.OnLayoutChangeListener {
    // Selects which outline gets invalidated.
    public final int mode;

    public SidebarLayoutChangeListener(int mode) {
        this.mode = mode;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Both the new and the old bounds are passed through unchanged, so the invalidator can
        // compare them; the listener does no filtering itself.
        switch (mode) {
            case 0:
                SidebarOverlayServiceLucentGlowKt.invalidateGlowOutline(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                return;
            default:
                SidebarOverlayServiceScuttleRunKt.invalidateClipOutline(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                return;
        }
    }
}
