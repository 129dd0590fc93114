/*
 * Captures five booleans at construction and passes them, in constructor order, to
 * SidebarOverlayService.applySidebarFlags every time run is called. The fields are final, so
 * repeated runs always apply the same flag values.
 */
package com.brivotix.app;

/** Passes a fixed set of flags to the service when run. */
public final class SidebarFlagsRunnable implements Runnable {
  public final SidebarOverlayService service;
  public final boolean enabled;
  public final boolean visible;
  public final boolean locked;
  public final boolean expanded;
  public final boolean animated;

  public SidebarFlagsRunnable(SidebarOverlayService service, boolean enabled, boolean visible, boolean locked, boolean expanded, boolean animated) {
    this.service = service;
    this.enabled = enabled;
    this.visible = visible;
    this.locked = locked;
    this.expanded = expanded;
    this.animated = animated;
  }

  @Override
  public void run() {
    final boolean v0 = expanded;
    final boolean v1 = animated;
    SidebarOverlayService.applySidebarFlags(service, enabled, visible, locked, v0, v1);
  }
}
