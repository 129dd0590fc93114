/*
 * An x5.a_2 that pairs the overlay service with another x5.a_2 and, when invoked, returns the
 * result of one of six SidebarOverlayService methods chosen by kind.
 */
package com.brivotix.app;

public final class OverlayLazyAction implements x5.a_2 {

    public final int kind;

    public final SidebarOverlayService service;

    public final x5.a_2 action;

    public OverlayLazyAction(SidebarOverlayService service, x5.a_2 action, int kind) {
        this.kind = kind;
        this.service = service;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 4 name one method each; any other value, including a negative one, runs
        // runFinalAction.
        switch (kind) {
            case 0: return SidebarOverlayService.runWrappedAction(service, action);
            case 1: return SidebarOverlayService.runChainedAction(service, action);
            case 2: return SidebarOverlayService.runGuardedAction(service, action);
            case 3: return SidebarOverlayService.runQueuedAction(service, action);
            case 4: return SidebarOverlayService.runFollowUpAction(service, action);
            default: return SidebarOverlayService.runFinalAction(service, action);
        }
    }
}
