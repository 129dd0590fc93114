/*
 * Forwards a dialog click to SidebarOverlayService.onChoiceDialogClick, together with a shared int
 * array and the service. The constructor keeps the array by reference without copying it, so
 * writes made to it elsewhere are seen when the click arrives.
 */
package com.brivotix.app;

import android.content.DialogInterface;

public final class SidebarDialogClickListener implements DialogInterface.OnClickListener {
    public final int[] selection;
    public final SidebarOverlayService service;

    public SidebarDialogClickListener(int[] selection, SidebarOverlayService sidebarOverlayService) {
        this.selection = selection;
        this.service = sidebarOverlayService;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        SidebarOverlayService.onChoiceDialogClick(this.selection, this.service, dialogInterface, i);
    }
}
