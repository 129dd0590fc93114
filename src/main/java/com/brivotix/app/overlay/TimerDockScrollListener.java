/*
 * Forwards every scroll change of the timer picker to onPickerScrolled, together with the service,
 * the scroll view, its item container and the index given at construction. The scrolled view and
 * both current and previous offsets are passed unchanged, so any reaction to the scroll is decided
 * in that function.
 */
package com.brivotix.app.overlay;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brivotix.app.SidebarOverlayService;

public final class TimerDockScrollListener implements View.OnScrollChangeListener {
    public final LinearLayout container;
    public final int index;
    public final SidebarOverlayService service;
    public final ScrollView scrollView;

    public TimerDockScrollListener(SidebarOverlayService sidebarOverlayService, ScrollView scrollView, LinearLayout linearLayout, int i) {
        this.service = sidebarOverlayService;
        this.scrollView = scrollView;
        this.container = linearLayout;
        this.index = i;
    }

    @Override
    public final void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        SidebarOverlayServiceTimerDockKt.onPickerScrolled(this.service, this.scrollView, this.container, this.index, v, scrollX, scrollY, oldScrollX, oldScrollY);
    }
}
