/*
 * Runnable that applies an icon update to a captured image view using an int and a string. Mode 0
 * uses the media-dock update, and any other mode uses the timer play/pause update.
 */
package com.brivotix.app.overlay;

import android.widget.ImageView;

public final class SidebarMediaTextTask implements Runnable {
    public final ImageView image;
    public final int index;
    public final String text;

    public SidebarMediaTextTask(ImageView image, int index, String text, int mode) {
        this.mode = mode;
        this.image = image;
        this.index = index;
        this.text = text;
    }

    // Selects which icon update runs.
    public final int mode;

    @Override
    public void run() {
        // Both branches take the same three values in the same order, which lets one class serve
        // both docks.
        switch (mode) {
            case 0:
                SidebarOverlayServiceMediaKt.applyMediaIconUpdate(this.image, this.index, this.text);
                return;
            default:
                SidebarOverlayServiceTimerDockKt.applyTimerPlayPauseIconUpdate(this.image, this.index, this.text);
                return;
        }
    }
}
