/*
 * Holds two untyped objects and forwards a click to one of four static handlers. The objects are
 * cast to whatever types the chosen handler needs.
 */
package com.brivotix.app;

import android.view.View;
import android.widget.ImageView;

import x5.a_2;

public final class ServiceCallbackClickListener implements View.OnClickListener {
    public final int action;
    /**
     * For codes 0 to 2, first must be a SidebarOverlayService and second an a_2. For any other
     * code, first must be an ImageView and second an AutocropDrawActivity; otherwise the cast
     * throws ClassCastException at click time.
     */
    public final Object first;
    public final Object second;

    public ServiceCallbackClickListener(Object obj, Object obj2, int i) {
        this.action = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                SidebarOverlayService.onUserLeaveHint$lambda$10(view, (SidebarOverlayService) this.first, (a_2) this.second);
                break;
            case 1:
                SidebarOverlayService.ShowContextEditOverlay$lambda$117(view, (SidebarOverlayService) this.first, (a_2) this.second);
                break;
            case 2:
                SidebarOverlayService.DragStartUI$lambda$106(view, (SidebarOverlayService) this.first, (a_2) this.second);
                break;
            default:
                // The clicked view is passed last here, unlike the first three cases where it
                // comes first.
                AutocropDrawActivity.onUserLeaveHint$lambda$11((ImageView) this.first, (AutocropDrawActivity) this.second, view);
                break;
        }
    }
}
