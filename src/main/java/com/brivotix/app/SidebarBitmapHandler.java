/*
 * Binds a SidebarOverlayService and two ints so that a step producing a Bitmap can call
 * onSizedBitmap with them. invoke casts its argument to Bitmap, so any other value raises
 * ClassCastException.
 */
package com.brivotix.app;

import android.graphics.Bitmap;

import kotlin.jvm.functions.Function1;

public final class SidebarBitmapHandler implements Function1 {
    public final SidebarOverlayService service;
    public final int firstValue;
    public final int secondValue;

    public SidebarBitmapHandler(SidebarOverlayService sidebarOverlayService, int i, int i2) {
        this.service = sidebarOverlayService;
        this.firstValue = i;
        this.secondValue = i2;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int i = this.secondValue;
        return SidebarOverlayService.onSizedBitmap(this.service, this.firstValue, i, (Bitmap) obj);
    }
}
