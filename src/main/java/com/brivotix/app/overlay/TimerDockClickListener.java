/*
 * Attached to an entry of the timer picker so that a click selects a minute. onClick passes the
 * captured service, index, scroll view, container, slot and frame, plus the clicked view, to
 * selectTimerPickerMinute. Each instance is bound to the one index and slot fixed at construction.
 */
package com.brivotix.app.overlay;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brivotix.app.SidebarOverlayService;

public final class TimerDockClickListener implements View.OnClickListener {
    public final FrameLayout frameLayout;
    public final int index;
    public final ScrollView scrollView;
    public final SidebarOverlayService service;
    public final int slot;
    public final LinearLayout container;

    public TimerDockClickListener(SidebarOverlayService sidebarOverlayService, int index, ScrollView scrollView, LinearLayout linearLayout, int slot, FrameLayout frameLayout) {
        this.service = sidebarOverlayService;
        this.index = index;
        this.scrollView = scrollView;
        this.container = linearLayout;
        this.slot = slot;
        this.frameLayout = frameLayout;
    }

    @Override
    public final void onClick(View view) {
        SidebarOverlayServiceTimerDockKt.selectTimerPickerMinute(this.service, this.index, this.scrollView, this.container, this.slot, this.frameLayout, view);
    }
}
