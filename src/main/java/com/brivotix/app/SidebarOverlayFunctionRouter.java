/*
 * Routes one Function1 result into SidebarOverlayService according to kind. Kind 0 expects a
 * ShortcutEntry, and kinds 1 and 2 expect a String for onFirstTextResult or onSecondTextResult.
 * Any other kind expects a Bitmap for onBitmapResult, which takes the bitmap before the service.
 * invoke returns whatever the chosen handler returns.
 */
package com.brivotix.app;

import android.graphics.Bitmap;

import kotlin.jvm.functions.Function1;

public final class SidebarOverlayFunctionRouter implements Function1 {
    public final int kind;
    public final SidebarOverlayService service;

    public SidebarOverlayFunctionRouter(SidebarOverlayService sidebarOverlayService, int i) {
        this.kind = i;
        this.service = sidebarOverlayService;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return SidebarOverlayService.onShortcutEntry(this.service, (SidebarOverlayService.ShortcutEntry) obj);
            case 1:
                return SidebarOverlayService.onFirstTextResult(this.service, (String) obj);
            case 2:
                return SidebarOverlayService.onSecondTextResult(this.service, (String) obj);
            default:
                SidebarOverlayService sidebarOverlayService = this.service;
                return SidebarOverlayService.onBitmapResult((Bitmap) obj, sidebarOverlayService);
        }
    }
}
