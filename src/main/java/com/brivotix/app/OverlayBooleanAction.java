/*
 * An x5.a_2 that carries one boolean into a SidebarOverlayService call; which call runs is set
 * only by the constructor used.
 */
package com.brivotix.app;

public final class OverlayBooleanAction implements x5.a_2 {

    public final int kind;

    public final SidebarOverlayService service;

    public final boolean enabled;

    /**
     * Boolean-first order selects kind 0, applyBooleanAction.
     */
    public OverlayBooleanAction(boolean enabled, SidebarOverlayService service) {
        this.kind = 0;
        this.enabled = enabled;
        this.service = service;
    }

    /**
     * Service-first order selects kind 1, the Companion's applyBooleanSetting.
     */
    public OverlayBooleanAction(SidebarOverlayService service, boolean enabled) {
        this.kind = 1;
        this.service = service;
        this.enabled = enabled;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                boolean enabled = this.enabled;
                return SidebarOverlayService.applyBooleanAction(service, enabled);
            }
            default: return SidebarOverlayService.Companion.applyBooleanSetting(service, enabled);
        }
    }
}
