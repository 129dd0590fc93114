/*
 * Calls one of three SidebarOverlayService view actions with the captured view, service and
 * callback. The first constructor always sets mode 0. The second takes the mode explicitly: 1
 * selects runViewAction1, and any value other than 0 or 1 selects runViewAction2.
 */
package com.brivotix.app;

import android.view.View;

import callbacks.ActionCallback;

/** Runs one of several view-and-callback SidebarOverlayService actions, selected by {@code mode}. */
public final class SidebarViewRunnable implements Runnable {
  public final int mode;
  public final SidebarOverlayService service;
  public final ActionCallback callback;
  public final View view;

  /**
   * Argument order here is view, service, callback, while the mode-taking constructor uses
   * service, view, mode, callback; check the order when switching between them.
   */
  public SidebarViewRunnable(View view, SidebarOverlayService service, ActionCallback callback) {
    this.mode = 0;
    this.service = service;
    this.callback = callback;
    this.view = view;
  }

  public SidebarViewRunnable(SidebarOverlayService service, View view, int mode, ActionCallback callback) {
    this.mode = mode;
    this.service = service;
    this.view = view;
    this.callback = callback;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0: {
        final ActionCallback a0 = callback;
        SidebarOverlayService.runViewAction0(view, service, a0);
        return;
      }
      case 1: {
        final View v1 = view;
        final ActionCallback a1 = callback;
        SidebarOverlayService.runViewAction1(v1, service, a1);
        return;
      }
      default: {
        final View v2 = view;
        final ActionCallback a2 = callback;
        SidebarOverlayService.runViewAction2(v2, service, a2);
        return;
      }
    }
  }
}
