/*
 * Layout-change listener that forwards every reported change of the watched view, with its new and
 * old bounds, to SidebarOverlayService.handleSidebarLayoutChange together with the scroll view,
 * content layout and container captured at construction.
 */
package com.brivotix.app;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public final class SidebarLayoutChangeListener implements View.OnLayoutChangeListener {

    public final SidebarOverlayService service;

    public final ScrollView scroll;

    public final LinearLayout content;

    public final FrameLayout container;

    public SidebarLayoutChangeListener(SidebarOverlayService service, ScrollView scroll, LinearLayout content, FrameLayout container) {
        this.service = service;
        this.scroll = scroll;
        this.content = content;
        this.container = container;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        LinearLayout content = this.content;
        FrameLayout container = this.container;
        // All eight bound values pass through unchanged, so any comparison of old and new size or
        // position is left to the handler.
        SidebarOverlayService.handleSidebarLayoutChange(service, scroll, content, container, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    }
}
