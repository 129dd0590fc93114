/*
 * Adapts a TextView editor-action callback to the notes code by handing each event, with the
 * service captured at construction, to onNotesEditorAction.
 */
package com.brivotix.app.overlay;

import android.view.KeyEvent;
import android.widget.TextView;

import com.brivotix.app.SidebarOverlayService;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final SidebarOverlayService service;

    public EditorActionListener(SidebarOverlayService service) {
        this.service = service;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // The helper's boolean goes straight back to the TextView, so it alone decides whether the
        // action is consumed.
        return SidebarOverlayServiceNotesKt.onNotesEditorAction(this.service, textView, actionId, keyEvent);
    }
}
