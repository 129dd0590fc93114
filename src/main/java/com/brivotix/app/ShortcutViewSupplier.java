/*
 * Stores the service, a view and an entry object. On invoke() it calls a label or search helper
 * with them, cast to the types that helper needs.
 */
package com.brivotix.app;

import android.view.View;
import android.widget.ImageView;

import x5.a_2;

public final class ShortcutViewSupplier implements a_2 {
    public final int index;
    public final SidebarOverlayService service;
    /**
     * Typed as Object because its meaning depends on the index: a ShortcutEntry for 0 and 1, and
     * an a_2 otherwise.
     */
    public final Object entry;
    public final View view;

    public ShortcutViewSupplier(SidebarOverlayService sidebarOverlayService, View view, int i, Object obj) {
        this.index = i;
        this.service = sidebarOverlayService;
        this.entry = obj;
        this.view = view;
    }

    @Override
    public final Object invoke() {
        // Casts happen only here, so a mismatched entry, or a view that is not an ImageView in
        // cases 0 and 1, throws ClassCastException on invoke rather than at construction.
        switch (this.index) {
            case 0:
                return SidebarOverlayService.makeGestureLabel(this.service, (SidebarOverlayService.ShortcutEntry) this.entry, (ImageView) this.view);
            case 1:
                return SidebarOverlayService.refreshGestureLabel(this.service, (SidebarOverlayService.ShortcutEntry) this.entry, (ImageView) this.view);
            default:
                return SidebarOverlayService.applySearchQuery(this.view, this.service, (a_2) this.entry);
        }
    }
}
