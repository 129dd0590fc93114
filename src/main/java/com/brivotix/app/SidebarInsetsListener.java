/*
 * Lets the service handle a view's window insets: onApplyWindowInsets returns whatever
 * SidebarOverlayService.onApplySidebarInsets returns for that view and those insets.
 */
package com.brivotix.app;

import android.view.View;
import android.view.WindowInsets;

/** Forwards window insets to the service. */
public final class SidebarInsetsListener implements View.OnApplyWindowInsetsListener {
  public final SidebarOverlayService service;

  public SidebarInsetsListener(SidebarOverlayService service) {
    this.service = service;
  }

  @Override
  public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
    return SidebarOverlayService.onApplySidebarInsets(service, v, insets);
  }
}
