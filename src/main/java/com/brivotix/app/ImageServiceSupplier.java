/*
 * Binds an ImageView and the sidebar overlay service to an index and, when invoked, calls one of
 * twenty static service helpers with that pair. The helper's result is returned as an Object. The
 * index is final, so each instance always makes the same call, and nothing runs at construction.
 * Two constructors take the view and service in opposite orders and yield the same state.
 */
package com.brivotix.app;

import android.widget.ImageView;

import x5.a_2;

public final class ImageServiceSupplier implements a_2 {
    /**
     * Selects the helper: 0 to 18 map to the listed cases, and anything else maps to the default.
     */
    public final int index;
    public final ImageView view;
    public final SidebarOverlayService service;

    public ImageServiceSupplier(ImageView imageView, SidebarOverlayService sidebarOverlayService, int i) {
        this.index = i;
        this.view = imageView;
        this.service = sidebarOverlayService;
    }

    @Override
    public final Object invoke() {
        // For example, index 8 calls loadDockApps(view, service), while index 19, 25 or -1 all
        // reach the default branch. Each invoke() runs the chosen helper again, so any side effect
        // it has repeats per call.
        switch (this.index) {
            case 0:
                return SidebarOverlayService.CharedGradientDrawable(this.view, this.service);
            case 1:
                return SidebarOverlayService.HighlightedFolderShiftX(this.view, this.service);
            case 2:
                return SidebarOverlayService.HighlightedShortcutBg(this.view, this.service);
            case 3:
                return SidebarOverlayService.prepareShortcutEntries(this.view, this.service);
            case 4:
                return SidebarOverlayService.prepareShortcutEntries$lambda$78(this.view, this.service);
            case 5:
                return SidebarOverlayService.prepareShortcutEntries$lambda$98(this.view, this.service);
            case 6:
                return SidebarOverlayService.loadAutoAppsCacheIcon(this.view, this.service);
            case 7:
                return SidebarOverlayService.refreshFolderDisclosureGradients$lambda$95$181(this.view, this.service);
            case 8:
                return SidebarOverlayService.loadDockApps(this.view, this.service);
            case 9:
                return SidebarOverlayService.refreshCharedGradientDrawable(this.view, this.service);
            case 10:
                return SidebarOverlayService.mHighlightedFolderShiftX(this.view, this.service);
            case 11:
                return SidebarOverlayService.private$showFoldersPage(this.view, this.service);
            case 12:
                return SidebarOverlayService.onColorMapChanged(this.view, this.service);
            case 13:
                return SidebarOverlayService.SetForegroundFill(this.view, this.service);
            case 14:
                return SidebarOverlayService.invalidateSavedSectionBackgroundCache$lambda$59(this.view, this.service);
            case 15:
                return SidebarOverlayService.notifyPickerChanged(this.view, this.service);
            case 16:
                return SidebarOverlayService.normalizeFolderName(this.view, this.service);
            case 17:
                return SidebarOverlayService.markPendingIconAwaitingFallback$lambda$43(this.view, this.service);
            case 18:
                return SidebarOverlayService.applyForegroundScaleFactorToIcon(this.view, this.service);
            default:
                return SidebarOverlayService.prepareShortcutEntries$lambda$60(this.view, this.service);
        }
    }

    /**
     * Fills the same fields as the first constructor; only the parameter order differs, which
     * gives call sites an overload with the service first.
     */
    public ImageServiceSupplier(SidebarOverlayService sidebarOverlayService, ImageView imageView, int i) {
        this.index = i;
        this.service = sidebarOverlayService;
        this.view = imageView;
    }
}
