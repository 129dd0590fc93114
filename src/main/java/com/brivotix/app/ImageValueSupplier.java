/*
 * Wraps an ImageView and an index; invoke() passes the view to one of six static heuristic
 * accessors on the overlay service and returns that result as an Object.
 */
package com.brivotix.app;

import android.widget.ImageView;

import x5.a_2;

public final class ImageValueSupplier implements a_2 {
    public final int index;
    public final ImageView view;

    public ImageValueSupplier(ImageView imageView, int i) {
        this.index = i;
        this.view = imageView;
    }

    @Override
    public final Object invoke() {
        // Indexes 0 to 4 are explicit; 5 and any other value, such as 9, use the minimum-threshold
        // accessor.
        switch (this.index) {
            case 0:
                return SidebarOverlayService.HeuristicEnabled(this.view);
            case 1:
                return SidebarOverlayService.HeuristicMinForegroundAlpha(this.view);
            case 2:
                return SidebarOverlayService.HeuristicFallbackEnabled(this.view);
            case 3:
                return SidebarOverlayService.HeuristicHsvSaturationBoost$computeRobustBounds(this.view);
            case 4:
                return SidebarOverlayService.HeuristicHsvValueBoost(this.view);
            default:
                return SidebarOverlayService.HeuristicMinThreshold(this.view);
        }
    }
}
