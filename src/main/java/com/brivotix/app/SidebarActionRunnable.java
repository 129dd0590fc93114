/*
 * Maps an action number to one static handler that takes the service as its only argument, so a
 * single Runnable class serves many posted tasks. Numbers 0 to 20 call runAction0 to runAction20
 * and 21 to 24 call the Companion's runCompanionAction21 to 24. Numbers 25 and 26 close the app
 * library panel or collapse the expanded panel, and 27 calls handleScreenOn. Every other value
 * calls handleUserPresent.
 */
package com.brivotix.app;

/** Runs one of several service actions, selected by {@code action}. */
public final class SidebarActionRunnable implements Runnable {
  /**
   * Callers post this runnable with these numbers; renumbering a case changes which handler every
   * existing caller reaches.
   */
  public final int action;
  public final SidebarOverlayService service;

  public SidebarActionRunnable(SidebarOverlayService service, int action) {
    this.action = action;
    this.service = service;
  }

  @Override
  public void run() {
    switch (action) {
      case 0: {
        SidebarOverlayService.runAction0(service);
        return;
      }
      case 1: {
        SidebarOverlayService.runAction1(service);
        return;
      }
      case 2: {
        SidebarOverlayService.runAction2(service);
        return;
      }
      case 3: {
        SidebarOverlayService.runAction3(service);
        return;
      }
      case 4: {
        SidebarOverlayService.runAction4(service);
        return;
      }
      case 5: {
        SidebarOverlayService.runAction5(service);
        return;
      }
      case 6: {
        SidebarOverlayService.runAction6(service);
        return;
      }
      case 7: {
        SidebarOverlayService.runAction7(service);
        return;
      }
      case 8: {
        SidebarOverlayService.runAction8(service);
        return;
      }
      case 9: {
        SidebarOverlayService.runAction9(service);
        return;
      }
      case 10: {
        SidebarOverlayService.runAction10(service);
        return;
      }
      case 11: {
        SidebarOverlayService.runAction11(service);
        return;
      }
      case 12: {
        SidebarOverlayService.runAction12(service);
        return;
      }
      case 13: {
        SidebarOverlayService.runAction13(service);
        return;
      }
      case 14: {
        SidebarOverlayService.runAction14(service);
        return;
      }
      case 15: {
        SidebarOverlayService.runAction15(service);
        return;
      }
      case 16: {
        SidebarOverlayService.runAction16(service);
        return;
      }
      case 17: {
        SidebarOverlayService.runAction17(service);
        return;
      }
      case 18: {
        SidebarOverlayService.runAction18(service);
        return;
      }
      case 19: {
        SidebarOverlayService.runAction19(service);
        return;
      }
      case 20: {
        SidebarOverlayService.runAction20(service);
        return;
      }
      case 21: {
        // Copying the field into a local changes nothing; the companion receives the same service
        // reference.
        final SidebarOverlayService s21 = service;
        SidebarOverlayService.Companion.runCompanionAction21(s21);
        return;
      }
      case 22: {
        final SidebarOverlayService s22 = service;
        SidebarOverlayService.Companion.runCompanionAction22(s22);
        return;
      }
      case 23: {
        final SidebarOverlayService s23 = service;
        SidebarOverlayService.Companion.runCompanionAction23(s23);
        return;
      }
      case 24: {
        final SidebarOverlayService s24 = service;
        SidebarOverlayService.Companion.runCompanionAction24(s24);
        return;
      }
      case 25: {
        SidebarOverlayService$inflateContentAndListen$root$1.closeAppLibraryPanel(service);
        return;
      }
      case 26: {
        SidebarOverlayService$inflateContentAndListen$root$1.collapseExpandedPanel(service);
        return;
      }
      case 27: {
        SidebarOverlayService$keyguardStateReceiver$1.handleScreenOn(service);
        return;
      }
      // Catches 28 and every value not matched above, negatives included, so an out-of-range
      // number runs handleUserPresent rather than failing.
      default: {
        SidebarOverlayService$keyguardStateReceiver$1.handleUserPresent(service);
        return;
      }
    }
  }
}
