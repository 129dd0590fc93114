/*
 * Window-insets listener that hands each inset change to onNotesInsetsChanged along with the
 * service, two layouts and the top and bottom values captured at creation. Those numbers stay
 * fixed, so every callback pairs the same starting values with the view's current insets.
 */
package com.brivotix.app.overlay;

import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.brivotix.app.SidebarOverlayService;

public final class InsetsApplyListener implements OnApplyWindowInsetsListener {
    public final SidebarOverlayService service;
    public final FrameLayout leftLayout;
    public final FrameLayout rightLayout;
    /**
     * Starting top and bottom values, stored as given and reused unchanged on every insets pass.
     */
    public final int initialTop;
    public final int initialBottom;

    public InsetsApplyListener(SidebarOverlayService service, FrameLayout leftLayout, FrameLayout rightLayout, int initialTop, int initialBottom) {
        this.service = service;
        this.leftLayout = leftLayout;
        this.rightLayout = rightLayout;
        this.initialTop = initialTop;
        this.initialBottom = initialBottom;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        // The insets the helper returns go back to the framework, so the helper decides what is
        // consumed and what propagates.
        return SidebarOverlayServiceNotesKt.onNotesInsetsChanged(this.service, this.leftLayout, this.rightLayout, this.initialTop, this.initialBottom, view, windowInsetsCompat);
    }
}
