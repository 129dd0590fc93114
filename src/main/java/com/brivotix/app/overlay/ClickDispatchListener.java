/*
 * One click-listener type serves eight overlay controls. The kind code chosen when the listener is
 * created decides which handler receives the clicked view and the service. Each instance stays
 * bound to that one handler for its whole life and keeps no per-click state.
 */
package com.brivotix.app.overlay;

import android.view.View;

import com.brivotix.app.SidebarOverlayService;

public final class ClickDispatchListener implements View.OnClickListener {
    public final int kind;
    public final SidebarOverlayService service;

    public ClickDispatchListener(SidebarOverlayService sidebarOverlayService, int i) {
        this.kind = i;
        this.service = sidebarOverlayService;
    }

    @Override
    public final void onClick(View view) {
        // 0 is the app library dock, 1 the audio flow dock, 2 the coin flip dock, 3 the feed-flag
        // bump, 4 the mindful feed pause, 5 the notes scrim and 6 the pocket scrim; 7 and every
        // other value close the pocket.
        switch (this.kind) {
            case 0:
                SidebarOverlayServiceAppLibraryKt.onAppLibraryDockClick(view, this.service);
                return;
            case 1:
                SidebarOverlayServiceAudioFlowDockKt.handleAudioFlowDockClick(view, this.service);
                return;
            case 2:
                SidebarOverlayServiceCoinFlipKt.onCoinFlipDockClick(view, this.service);
                return;
            case 3:
                SidebarOverlayServiceFeedFlagsKt.onBumpClick(view, this.service);
                return;
            case 4:
                SidebarOverlayServiceMindfulFeedKt.onMindfulFeedPauseClicked(view, this.service);
                return;
            case 5:
                SidebarOverlayServiceNotesKt.onNotesScrimClick(view, this.service);
                return;
            case 6:
                SidebarOverlayServicePocketKt.onPocketScrimClick(view, this.service);
                return;
            default:
                SidebarOverlayServicePocketKt.onPocketCloseClick(view, this.service);
                return;
        }
    }
}
