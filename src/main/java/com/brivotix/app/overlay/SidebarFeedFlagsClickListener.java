/*
 * Click listener that passes a stored ActionCallback and the clicked view to one of two handlers.
 * Mode 0 goes to the feed-flags reveal handler; any other mode goes to the insert-suggestion pill
 * handler.
 */
package com.brivotix.app.overlay;

import android.view.View;

import callbacks.ActionCallback;

public final class SidebarFeedFlagsClickListener implements View.OnClickListener {
    public final ActionCallback host;

    public SidebarFeedFlagsClickListener(ActionCallback host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    // Selects which click action runs.
    public final int mode;

    @Override
    public void onClick(View view) {
        // Any mode other than 0, not just 1, reaches the suggestion pill handler.
        switch (mode) {
            case 0:
                SidebarOverlayServiceFeedFlagsKt.onFeedFlagsRevealClick(this.host, view);
                return;
            default:
                SnippetSuggestionOverlayUiKt.onInsertSuggestionPillClick(this.host, view);
                return;
        }
    }
}
