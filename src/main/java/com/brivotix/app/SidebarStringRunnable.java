/*
 * Holds an action number and a string, and on run calls one of four SidebarOverlayService text
 * handlers with the service and that string. Actions 0, 1 and 2 select runTextAction0 to
 * runTextAction2; any other number, negatives included, selects runTextAction3. The string is
 * captured once, so every run passes the same value.
 */
package com.brivotix.app;

/** Runs one of several text-taking SidebarOverlayService actions, selected by {@code action}. */
public final class SidebarStringRunnable implements Runnable {
  public final int action;
  public final String text;
  public final SidebarOverlayService service;

  public SidebarStringRunnable(SidebarOverlayService service, int action, String text) {
    this.action = action;
    this.text = text;
    this.service = service;
  }

  @Override
  public void run() {
    switch (action) {
      case 0: {
        final String t = text;
        SidebarOverlayService.runTextAction0(service, t);
        return;
      }
      case 1: {
        final String t = text;
        SidebarOverlayService.runTextAction1(service, t);
        return;
      }
      case 2: {
        final String t = text;
        SidebarOverlayService.runTextAction2(service, t);
        return;
      }
      default: {
        final String t = text;
        SidebarOverlayService.runTextAction3(service, t);
        return;
      }
    }
  }
}
