/*
 * Reuses one Runnable shape for two unrelated jobs: finishing voice-transcript processing and
 * applying a feed-flag bump result. The generic arg2 and arg3 fields change meaning with kind, so
 * run() casts them back to the types that the matching constructor stored.
 */
package com.brivotix.app.overlay;

import com.brivotix.app.SidebarOverlayService;
import com.brivotix.app.feedflags.FeedPostSnapshot;

import callback.ActionCallback;

public final class FeedFlagTask implements Runnable {
    public final int kind;
    public final boolean arg1;
    public final Object arg2;
    public final Object arg3;
    public final SidebarOverlayService service;

    /**
     * Used for kinds 0 and 1, with the transcript text in arg2 and the completion callback in
     * arg3. Passing kind 2 here would make run() cast a String to EdgeBarFeedFlagBumpView and
     * throw.
     */
    public FeedFlagTask(boolean flag, SidebarOverlayService sidebarOverlayService, String text, ActionCallback actionCallback, int i) {
        this.kind = i;
        this.arg1 = flag;
        this.service = sidebarOverlayService;
        this.arg2 = text;
        this.arg3 = actionCallback;
    }

    /**
     * Always sets kind 2 and stores the bump view in arg2 and the post snapshot in arg3, the same
     * argument order handleBumpResult receives them in.
     */
    public FeedFlagTask(EdgeBarFeedFlagBumpView edgeBarFeedFlagBumpView, SidebarOverlayService sidebarOverlayService, FeedPostSnapshot feedPostSnapshot, boolean flag) {
        this.kind = 2;
        this.arg2 = edgeBarFeedFlagBumpView;
        this.arg1 = flag;
        this.service = sidebarOverlayService;
        this.arg3 = feedPostSnapshot;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Every branch passes arg1 first, followed by the service, whichever job is selected.
        switch (this.kind) {
            case 0:
                SidebarOverlayServiceAudioFlowKt.finishVoiceTranscriptRefine(this.arg1, this.service, (String) this.arg2, (ActionCallback) this.arg3);
                return;
            case 1:
                SidebarOverlayServiceAudioFlowKt.processVoiceToTextTranscript3(this.arg1, this.service, (String) this.arg2, (ActionCallback) this.arg3);
                return;
            default:
                SidebarOverlayServiceFeedFlagsKt.handleBumpResult((EdgeBarFeedFlagBumpView) this.arg2, this.service, (FeedPostSnapshot) this.arg3, this.arg1);
                return;
        }
    }
}
