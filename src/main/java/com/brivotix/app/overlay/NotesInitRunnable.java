/*
 * Packs the service, two layouts, an EditText and an x and y offset into a Runnable so the call to
 * focusNotesInputAfterShow happens whenever the runnable is executed, not when it is built.
 */
package com.brivotix.app.overlay;

import android.widget.EditText;
import android.widget.FrameLayout;

import com.brivotix.app.SidebarOverlayService;

public final class NotesInitRunnable implements Runnable {
    public final SidebarOverlayService service;
    public final FrameLayout layout;
    public final EditText editText;
    public final FrameLayout secondLayout;
    /**
     * Offsets are copied as ints at construction; later layout changes do not update them.
     */
    public final int offsetX;
    public final int offsetY;

    public NotesInitRunnable(SidebarOverlayService service, FrameLayout layout, EditText editText, FrameLayout secondLayout, int offsetX, int offsetY) {
        this.service = service;
        this.layout = layout;
        this.editText = editText;
        this.secondLayout = secondLayout;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public final void run() {
        SidebarOverlayServiceNotesKt.focusNotesInputAfterShow(this.service, this.layout, this.editText, this.secondLayout, this.offsetX, this.offsetY);
    }
}
