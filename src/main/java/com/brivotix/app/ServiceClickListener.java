/*
 * Routes a click on an overlay view to one of four static service handlers, passing the clicked
 * view and the service held by this listener.
 */
package com.brivotix.app;

import android.view.View;

public final class ServiceClickListener implements View.OnClickListener {
    public final int action;
    public final SidebarOverlayService service;

    public ServiceClickListener(SidebarOverlayService sidebarOverlayService, int i) {
        this.action = i;
        this.service = sidebarOverlayService;
    }

    @Override
    public final void onClick(View view) {
        // Codes 0 to 2 select the delete target, info overlay and edit overlay handlers. Code 3
        // and any other value go to the context edit menu handler.
        switch (this.action) {
            case 0:
                SidebarOverlayService.ShowDraggingDeleteTarget$lambda$36(view, this.service);
                return;
            case 1:
                SidebarOverlayService.ShowContextInfoOverlay$lambda$99$lambda$96(view, this.service);
                return;
            case 2:
                SidebarOverlayService.ShowContextEditOverlay$lambda$114$lambda$113(view, this.service);
                return;
            default:
                SidebarOverlayService.ShowContextEditMenu$lambda$115(view, this.service);
                return;
        }
    }
}
