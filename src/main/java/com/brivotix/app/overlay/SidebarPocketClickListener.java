/*
 * Click listener with two untyped captured objects whose meaning depends on the mode. Mode 0
 * expects an ActionCallback and an ImageView, 1 a Function1 and an ImageView, and any other value
 * the service and a PocketStore.PocketItem for a pocket grid tap.
 */
package com.brivotix.app.overlay;

import android.view.View;
import android.widget.ImageView;

import com.brivotix.app.PocketStore;
import com.brivotix.app.SidebarOverlayService;

import kotlin.jvm.functions.Function1;
import callbacks.ActionCallback;

public final class SidebarPocketClickListener implements View.OnClickListener {
    public final Object first;
    public final Object second;

    public SidebarPocketClickListener(Object first, Object second, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    // Selects which click action runs and how the captured objects are cast.
    public final int mode;

    @Override
    public void onClick(View view) {
        // The casts run only at click time, so a constructor call with the wrong pair for its mode
        // compiles and then fails with ClassCastException when the view is tapped.
        switch (mode) {
            case 0:
                SidebarOverlayServiceMediaCutoutKt.bindRestoredMediaFacingInvision((ActionCallback) this.first, (ImageView) this.second, view);
                return;
            case 1:
                SidebarOverlayServiceMediaKt.scheduleRestoredMediaPlayPauseRefresh((Function1) this.first, (ImageView) this.second, view);
                return;
            default:
                SidebarOverlayServicePocketKt.onPocketGridItemClick((SidebarOverlayService) this.first, (PocketStore.PocketItem) this.second, view);
                return;
        }
    }
}
