/*
 * One click-listener class serves three actions: counter increment, counter decrement, and opening
 * the dock from the media cutout. Each action receives the captured image, the service and the
 * clicked view.
 */
package com.brivotix.app.overlay;

import android.view.View;
import android.widget.ImageView;

import com.brivotix.app.SidebarOverlayService;

public final class SidebarCutoutClickListener implements View.OnClickListener {
    public final ImageView image;
    public final SidebarOverlayService service;

    /**
     * The two-argument form is fixed to mode 2, the media-cutout dock action, and its parameter
     * order matches the three-argument form.
     */
    public SidebarCutoutClickListener(ImageView image, SidebarOverlayService service) {
        mode = 2;
        this.service = service;
        this.image = image;
    }

    public SidebarCutoutClickListener(ImageView image, SidebarOverlayService service, int mode) {
        this.mode = mode;
        this.image = image;
        this.service = service;
    }

    // Selects which click action runs.
    public final int mode;

    @Override
    public void onClick(View view) {
        // Only 0 and 1 select counter actions. Mode 2 and any other value, including negatives,
        // open the dock from the cutout.
        switch (mode) {
            case 0:
                SidebarOverlayServiceCounterKt.onCounterIncrementClick(this.image, this.service, view);
                return;
            case 1:
                SidebarOverlayServiceCounterKt.onCounterDecrementClick(this.image, this.service, view);
                return;
            default:
                SidebarOverlayServiceMediaCutoutKt.onMediaCutoutOpenDock(this.image, this.service, view);
                return;
        }
    }
}
