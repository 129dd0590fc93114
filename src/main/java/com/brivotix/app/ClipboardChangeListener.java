/*
 * Forwards each primary-clip change from the Android clipboard to
 * SidePlusAccessibilityService.runServiceConnectedOverlayHide for the stored service; the listener
 * itself keeps no other state.
 */
package com.brivotix.app;

import android.content.ClipboardManager;

public final class ClipboardChangeListener implements ClipboardManager.OnPrimaryClipChangedListener {

    public final SidePlusAccessibilityService service;

    public ClipboardChangeListener(SidePlusAccessibilityService service) {
        this.service = service;
    }

    @Override
    public final void onPrimaryClipChanged() {
        SidePlusAccessibilityService.runServiceConnectedOverlayHide(service);
    }
}
