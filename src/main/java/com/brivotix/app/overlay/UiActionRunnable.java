/*
 * Runnable that stores an untyped target and argument and, when run, casts both to the types the
 * selected helper needs before calling it. The kind code, fixed at construction, picks among seven
 * helpers for the orbit view, snippet suggestion, counter reset, feed flags, media keys, notes
 * input and timer picker height.
 */
package com.brivotix.app.overlay;

import android.animation.ValueAnimator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivotix.app.SidebarOverlayService;
import com.brivotix.app.feedflags.FeedFlagsUiState;

import callbacks.ActionCallback;

public final class UiActionRunnable implements Runnable {

    // Selects which action run() dispatches to; target and argument are cast accordingly.
    public final int kind;
    public final Object target;
    public final Object argument;

    /**
     * Any objects are accepted here; a mismatch with kind shows up only in run(), as a
     * ClassCastException at the cast.
     */
    public UiActionRunnable(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Kind 0 expects an AudioFlowProcessingOrbitView target and an ActionCallback
                // argument; kinds 1, 3, 4 and 5 expect the service as target.
                AudioFlowProcessingOrbitView.runEnterAnimation((AudioFlowProcessingOrbitView) target, (ActionCallback) argument);
                return;
            case 1:
                SidebarOverlayServiceAudioFlowKt.hideSnippetSuggestion((SidebarOverlayService) target, (LinearLayout) argument);
                return;
            case 2:
                // Kind 2 takes a TextView target and a ValueAnimator argument.
                SidebarOverlayServiceCounterKt.startResetAnimatorAfterSquash((TextView) target, (ValueAnimator) argument);
                return;
            case 3:
                SidebarOverlayServiceFeedFlagsKt.applyUiStateOnMain((SidebarOverlayService) target, (FeedFlagsUiState) argument);
                return;
            case 4:
                SidebarOverlayServiceMediaKt.dispatchMediaKeyCode((SidebarOverlayService) target, (Integer) argument);
                return;
            case 5:
                SidebarOverlayServiceNotesKt.showSoftInputForNotes((SidebarOverlayService) target, (EditText) argument);
                return;
            // Kind 6 and any unlisted code treat target as a ScrollView and argument as a
            // FrameLayout.
            default:
                SidebarOverlayServiceTimerDockKt.syncPickerMinimumHeight((ScrollView) target, (FrameLayout) argument);
                return;
        }
    }
}
