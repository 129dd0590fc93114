/*
 * Packages one feed-flags scan as a Runnable so it can be posted or scheduled later. The context,
 * accessibility service and scan key are captured at construction and handed unchanged to
 * FeedFlagsScanEngine when the task runs.
 */
package com.brivotix.app.feedflags;

import android.content.Context;

import com.brivotix.app.SidePlusAccessibilityService;

public final class FeedFlagsScanTask implements Runnable {
    // Selects which scan entry point runs.
    public final int mode;
    public final Context context;
    public final SidePlusAccessibilityService service;
    public final String scanKey;

    public FeedFlagsScanTask(Context context, SidePlusAccessibilityService service, String scanKey, int mode) {
        this.mode = mode;
        this.context = context;
        this.service = service;
        this.scanKey = scanKey;
    }

    @Override
    public void run() {
        // Mode 0 runs the request scan; any other value, not just 1, falls through to the
        // follow-up scan.
        switch (mode) {
            case 0:
                FeedFlagsScanEngine.runRequestScan(this.context, this.service, this.scanKey);
                return;
            default:
                FeedFlagsScanEngine.runFollowUpScan(this.context, this.service, this.scanKey);
                return;
        }
    }
}
