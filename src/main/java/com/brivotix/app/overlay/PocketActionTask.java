/*
 * Defers an action on one saved pocket item: kind 0 opens the item, and any other value pastes it
 * into the currently focused input.
 */
package com.brivotix.app.overlay;

import com.brivotix.app.PocketStore;
import com.brivotix.app.SidebarOverlayService;

public final class PocketActionTask implements Runnable {
    public final int kind;
    /**
     * The item reference is fixed at construction, and run() uses that reference directly rather
     * than looking the item up again.
     */
    public final PocketStore.PocketItem item;
    public final SidebarOverlayService service;

    public PocketActionTask(SidebarOverlayService sidebarOverlayService, PocketStore.PocketItem pocketItem, int i) {
        this.kind = i;
        this.service = sidebarOverlayService;
        this.item = pocketItem;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SidebarOverlayServicePocketKt.openPocketItem(this.service, this.item);
                return;
            default:
                SidebarOverlayServicePocketKt.pasteItemIntoFocusedInput(this.service, this.item);
                return;
        }
    }
}
