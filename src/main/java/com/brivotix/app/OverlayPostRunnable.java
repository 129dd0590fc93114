/*
 * Runnable that carries a float and either a View or a Kotlin one-argument function, then calls
 * one of two overlay methods when run. The type of target depends on the constructor, so the float
 * is a view offset in one use and a value passed to reportRmsLevel in the other.
 */
package com.brivotix.app;

import android.view.View;

import com.brivotix.app.overlay.SidebarOverlayServiceAgentParakeetKt;

import kotlin.jvm.functions.Function1;

public final class OverlayPostRunnable implements Runnable {

    public final int kind;

    public final Object target;

    public final float offset;

    public final SidebarOverlayService service;

    /**
     * The View constructor sets kind 0, applyPostedViewOffset.
     */
    public OverlayPostRunnable(View view, float offset, SidebarOverlayService service) {
        this.kind = 0;
        this.target = view;
        this.offset = offset;
        this.service = service;
    }

    /**
     * The function constructor sets kind 1; target then holds the function, which run() casts back
     * to Function1.
     */
    public OverlayPostRunnable(SidebarOverlayService service, Function1 function, float offset) {
        this.kind = 1;
        this.service = service;
        this.target = function;
        this.offset = offset;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                SidebarOverlayService.applyPostedViewOffset((View) target, offset, service);
                return;
            }
            default: {
                Function1 function = (Function1) target;
                float value = offset;
                SidebarOverlayServiceAgentParakeetKt.reportRmsLevel(service, function, value);
                return;
            }
        }
    }
}
