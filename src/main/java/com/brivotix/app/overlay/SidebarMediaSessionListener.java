/*
 * Receives MediaSessionManager's active-session change callback and passes the raw controller
 * list, with the service, to onMediaActiveSessionsChanged.
 */
package com.brivotix.app.overlay;

import android.media.session.MediaSessionManager;

import com.brivotix.app.SidebarOverlayService;

import java.util.List;

public final class SidebarMediaSessionListener implements MediaSessionManager.OnActiveSessionsChangedListener {
    public final SidebarOverlayService service;

    public SidebarMediaSessionListener(SidebarOverlayService service) {
        this.service = service;
    }

    @Override
    public void onActiveSessionsChanged(List controllers) {
        SidebarOverlayServiceMediaProgressKt.onMediaActiveSessionsChanged(this.service, controllers);
    }
}
