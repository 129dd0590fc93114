/*
 * Runs single-argument service actions as Runnables. Each instance holds the overlay service and
 * an int mode, and run dispatches to one of twenty-five static functions covering media progress,
 * mindful feed, dock morph, notes, parakeet, scuttle run, torch and volume slider code. Every
 * action takes only the service, so one class covers them all and callers choose the action purely
 * by mode number.
 */
package com.brivotix.app.overlay;

import com.brivotix.app.SidebarOverlayService;

public final class SidebarVolumeTask implements Runnable {
    public final SidebarOverlayService service;

    public SidebarVolumeTask(SidebarOverlayService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    // Selects which service action runs.
    public final int mode;

    @Override
    public void run() {
        // Modes 0 to 23 each map to exactly one call. Any other value, such as 24, 30 or -1, runs
        // showVolumeSliderPanelInternal, so a mistyped mode shows the panel instead of failing.
        switch (mode) {
            case 0:
                SidebarOverlayServiceMediaProgressKt$registerEdgeBarAudioPlaybackCallback$cb$1.refreshMediaTransportOnPlaybackTick(this.service);
                return;
            case 1:
                SidebarOverlayServiceMindfulFeedKt.mindfulFeedPostDenyTimerDone(this.service);
                return;
            case 2:
                SidebarOverlayServiceMindfulFeedKt.mindfulFeedScheduledDenyTransition(this.service);
                return;
            case 3:
                SidebarOverlayServiceNewDockMorphKt$animateNewDockExpandOutMorph$anim$1$2.postNewDockCollapsedRuntimeExclusion(this.service);
                return;
            case 4:
                // Modes 4 and 5 both act on the notes strip; 4 restores touch after a collapse and
                // 5 hides the text overlay at once.
                SidebarOverlayServiceNotesKt.restoreNotesStripTouchAfterCollapse(this.service);
                return;
            case 5:
                SidebarOverlayServiceNotesKt.hideNotesTextOverlayImmediately(this.service);
                return;
            case 6:
                SidebarOverlayServiceParakeetKt.onParakeetTranscribingTimeout(this.service);
                return;
            case 7:
                // Modes 7 and 8 pair up: 7 reapplies the scuttle gesture exclusion only while it
                // is playing, and 8 clears it for edge-bar touches.
                SidebarOverlayServiceScuttleRunKt.reapplyScuttleGestureExclusionIfPlaying(this.service);
                return;
            case 8:
                SidebarOverlayServiceScuttleRunKt.clearScuttleGestureExclusionForEdgeBarTouches(this.service);
                return;
            case 9:
                SidebarOverlayServiceTorchDockKt.updateTorchBeamClip(this.service);
                return;
            case 10:
                // Modes 10 to 24 all reach volume slider or edge-bar code. Reusing an existing
                // number here changes the action run by every caller that already posts that mode.
                SidebarOverlayServiceVolumeKt.previewVolumeSliderPanel(this.service);
                return;
            case 11:
                SidebarOverlayServiceVolumeKt.scheduleVolumeSliderFailsafeHide(this.service);
                return;
            case 12:
                SidebarOverlayServiceVolumeKt.resyncVolumeSliderAfterOrientationDelay(this.service);
                return;
            case 13:
                SidebarOverlayServiceVolumeKt.syncVolumeSliderPanelFromSystem(this.service);
                return;
            case 14:
                // Mode 14 starts the slider repeat, and mode 16 runs one repeat step; they are
                // separate entries, so a caller can post each one on its own.
                SidebarOverlayServiceVolumeKt.startVolumeSliderRepeat(this.service);
                return;
            case 15:
                SidebarOverlayServiceVolumeKt.showVolumeSliderLandscapePreviewUnlocked(this.service);
                return;
            case 16:
                SidebarOverlayServiceVolumeKt.runVolumeSliderRepeatStep(this.service);
                return;
            case 17:
                SidebarOverlayServiceVolumeKt.presentVolumeSliderWindowOnMain(this.service);
                return;
            case 18:
                SidebarOverlayServiceVolumeKt.showVolumeSliderWindow(this.service);
                return;
            case 19:
                SidebarOverlayServiceVolumeKt.showVolumeSliderOverlay(this.service);
                return;
            case 20:
                SidebarOverlayServiceVolumeKt.applyVolumeSliderDockExclusion(this.service);
                return;
            case 21:
                SidebarOverlayServiceVolumeKt.refreshEdgeBarVisibility(this.service);
                return;
            case 22:
                SidebarOverlayServiceVolumeKt.runScheduledVolumeSliderShow(this.service);
                return;
            case 23:
                SidebarOverlayServiceVolumeKt$setVolumeSliderExpanded$3$2.onVolumeSliderIntroChipTimeout(this.service);
                return;
            default:
                SidebarOverlayServiceVolumeKt$setVolumeSliderExpanded$3$2.showVolumeSliderPanelInternal(this.service);
                return;
        }
    }
}
