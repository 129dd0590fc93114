/*
 * Binds the overlay service to an index and, when invoked, calls one of twenty-five static helpers
 * that take only the service. The helper's result is returned as an Object. The index is final, so
 * an instance always makes the same call, and no call is made at construction.
 */
package com.brivotix.app;

import x5.a_2;

public final class ServiceValueSupplier implements a_2 {
    /**
     * Values 0 to 23 pick the listed helpers; any other value, including negatives, picks the
     * default.
     */
    public final int index;
    public final SidebarOverlayService service;

    public ServiceValueSupplier(SidebarOverlayService sidebarOverlayService, int i) {
        this.index = i;
        this.service = sidebarOverlayService;
    }

    @Override
    public final Object invoke() {
        // For example, index 12 returns loadAutoAppsCache(service), while index 24 or -3 returns
        // mAppCrashIconOverlay(service). The chosen helper runs again on every invoke(), so
        // invoking twice repeats any side effect it has.
        switch (this.index) {
            case 0:
                return SidebarOverlayService.setLauncherApps$loadApps(this.service);
            case 1:
                return SidebarOverlayService.showFoldersPage$lambda$7$lambda$0(this.service);
            case 2:
                return SidebarOverlayService.createSearchFilter(this.service);
            case 3:
                return SidebarOverlayService.currentScreen(this.service);
            case 4:
                return SidebarOverlayService.screenLaunchAction(this.service);
            case 5:
                return SidebarOverlayService.showFoldersPage$lambda$7(this.service);
            case 6:
                return SidebarOverlayService.capDragSidebarImageScaleX(this.service);
            case 7:
                return SidebarOverlayService.importedCssStart(this.service);
            case 8:
                return SidebarOverlayService.screenCloseAction(this.service);
            case 9:
                return SidebarOverlayService.showFoldersPage$lambda$7$lambda$1(this.service);
            case 10:
                return SidebarOverlayService.handLinkTrigger(this.service);
            case 11:
                return SidebarOverlayService.handLinkLaunchAction(this.service);
            case 12:
                return SidebarOverlayService.loadAutoAppsCache(this.service);
            case 13:
                return SidebarOverlayService.loadDockApps$lambda$7$applyForegroundScaleFactorToMMainContainers(this.service);
            case 14:
                return SidebarOverlayService.draggingGroupFolderEntries(this.service);
            case 15:
                return SidebarOverlayService.showFoldersPage$lambda$7$lambda$3(this.service);
            case 16:
                return SidebarOverlayService.startRefreshAutoApps(this.service);
            case 17:
                return SidebarOverlayService.currentScreenOrientation(this.service);
            case 18:
                return SidebarOverlayService.autoAppsRefreshCaptureRunnable(this.service);
            case 19:
                return SidebarOverlayService.resolveServiceValue(this.service);
            case 20:
                return SidebarOverlayService.handleAutoAppTouch(this.service);
            case 21:
                return SidebarOverlayService.screenIndex(this.service);
            case 22:
                return SidebarOverlayService.prepareShortcutEntryList(this.service);
            case 23:
                return SidebarOverlayService.transLink(this.service);
            default:
                return SidebarOverlayService.mAppCrashIconOverlay(this.service);
        }
    }
}
