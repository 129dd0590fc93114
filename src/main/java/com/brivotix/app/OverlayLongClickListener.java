/*
 * Long-click listener that hands the stored x5.a_2 and the clicked view to
 * SidebarOverlayService.handleActionLongClick, returning its boolean as the consumed flag.
 */
package com.brivotix.app;

import android.view.View;

public final class OverlayLongClickListener implements View.OnLongClickListener {

    public final x5.a_2 action;

    public OverlayLongClickListener(x5.a_2 action) {
        this.action = action;
    }

    @Override
    public final boolean onLongClick(View view) {
        return SidebarOverlayService.handleActionLongClick(action, view);
    }
}
