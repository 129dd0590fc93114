/*
 * Defers one of two SidebarOverlayService actions as a Runnable, and which constructor is used
 * sets the kind. The first constructor stores an interpolator, a view and a callback for
 * runViewAnimation. The second stores three Function1 values for transcribeOnce2. In both, time
 * holds the long argument.
 */
package com.brivotix.app;

import android.view.View;
import android.view.animation.PathInterpolator;

import com.brivotix.app.overlay.SidebarOverlayServiceAudioFlowKt;

import kotlin.jvm.functions.Function1;

public final class SidebarAnimationRunner implements Runnable {
    public final int kind;
    public final long time;
    public final SidebarOverlayService service;
    public final Object first;
    public final Object second;
    public final Object third;

    public SidebarAnimationRunner(SidebarOverlayService sidebarOverlayService, long j, PathInterpolator pathInterpolator, View view, x5.a_2 callback) {
        this.kind = 0;
        this.service = sidebarOverlayService;
        this.time = j;
        this.first = pathInterpolator;
        this.second = view;
        this.third = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // The generic slots are cast back in the order the first constructor filled them:
                // interpolator, view, callback.
                SidebarOverlayService.runViewAnimation(this.service, this.time, (PathInterpolator) this.first, (View) this.second, (x5.a_2) this.third);
                break;
            default:
                // time goes last here, matching the parameter order of transcribeOnce2 rather than
                // the order in which the fields were stored.
                SidebarOverlayServiceAudioFlowKt.transcribeOnce2(this.service, (Function1) this.first, (Function1) this.second, (Function1) this.third, this.time);
                break;
        }
    }

    /**
     * Fixes kind to 1, so run takes the transcribeOnce2 branch.
     */
    public SidebarAnimationRunner(SidebarOverlayService sidebarOverlayService, Function1 function1, Function1 function12, Function1 function13, long j) {
        this.kind = 1;
        this.service = sidebarOverlayService;
        this.first = function1;
        this.second = function12;
        this.third = function13;
        this.time = j;
    }
}
