/*
 * Provides two volume-slider steps as no-argument ActionCallbacks. Which step runs is fixed by the
 * constructor used, not by an explicit code argument.
 */
package com.brivotix.app.overlay;

import android.view.View;

import com.brivotix.app.SidebarOverlayService;

import callback.ActionCallback;

public final class ViewVolumeSupplier implements ActionCallback {
    public final View layout;
    public final int type;
    public final SidebarOverlayService volumeSliderMinimalIntroFor;

    /**
     * The view-first signature selects type 0, which runs runHideVolumeSliderWindowCore.
     */
    public ViewVolumeSupplier(View view, SidebarOverlayService sidebarOverlayService) {
        this.type = 0;
        this.layout = view;
        this.volumeSliderMinimalIntroFor = sidebarOverlayService;
    }

    /**
     * The service-first signature selects type 1, the minimal slider intro. Both constructors
     * store the same two values; only the parameter order differs.
     */
    public ViewVolumeSupplier(SidebarOverlayService sidebarOverlayService, View view) {
        this.type = 1;
        this.volumeSliderMinimalIntroFor = sidebarOverlayService;
        this.layout = view;
    }

    @Override // callback.ActionCallback
    public final Object invoke() {
        // type is assigned only in the two constructors, so it is always 0 or 1, and the default
        // branch covers exactly type 1.
        switch (this.type) {
            case 0:
                return SidebarOverlayServiceVolumeKt.runHideVolumeSliderWindowCore(this.layout, this.volumeSliderMinimalIntroFor);
            default:
                return SidebarOverlayServiceVolumeKt.volumeSliderMinimalIntroFor(this.layout, this.volumeSliderMinimalIntroFor);
        }
    }
}
