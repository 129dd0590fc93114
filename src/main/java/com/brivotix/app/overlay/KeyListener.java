/*
 * Key listener that forwards every key event on its view, with the captured service, to
 * onNotesBackKey.
 */
package com.brivotix.app.overlay;

import android.view.KeyEvent;
import android.view.View;

import com.brivotix.app.SidebarOverlayService;

public final class KeyListener implements View.OnKeyListener {
    public final SidebarOverlayService service;

    public KeyListener(SidebarOverlayService service) {
        this.service = service;
    }

    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // A true result consumes the key; false lets the view handle it as usual.
        return SidebarOverlayServiceNotesKt.onNotesBackKey(this.service, view, keyCode, keyEvent);
    }
}
