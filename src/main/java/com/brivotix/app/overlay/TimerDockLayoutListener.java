/*
 * Reacts to layout changes of the timer picker by forwarding the scroll view, the frame, the
 * changed view and all eight new and old bound coordinates, unchanged, to
 * syncPickerMinimumHeightOnLayout. It holds no service reference, only the two views captured at
 * construction.
 */
package com.brivotix.app.overlay;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

public final class TimerDockLayoutListener implements View.OnLayoutChangeListener {
    public final FrameLayout frameLayout;
    public final ScrollView scrollView;

    public TimerDockLayoutListener(ScrollView scrollView, FrameLayout frameLayout) {
        this.scrollView = scrollView;
        this.frameLayout = frameLayout;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        SidebarOverlayServiceTimerDockKt.syncPickerMinimumHeightOnLayout(this.scrollView, this.frameLayout, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    }
}
