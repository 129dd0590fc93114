/*
 * Bundles one tool-dock animation into a no-argument ActionCallback so the animation can be
 * started by whoever invokes it later. invoke() forwards the nine captured values to
 * runToolDockAnimation and returns its result.
 */
package com.brivotix.app.overlay;

import android.view.View;
import android.view.ViewGroup;

import com.brivotix.app.SidebarOverlayService;

import callback.ActionCallback;

public final class ToolDockAnimTask implements ActionCallback {
    public final View animatedView;
    public final ActionCallback callback;
    /**
     * A boxed Long, so unlike the boolean flags it can hold null. It is passed on unchanged.
     */
    public final Long delay;
    public final boolean fade;
    public final SidebarOverlayService service;
    public final boolean visible;
    public final View view;
    public final ViewGroup viewGroup;

    /**
     * The three booleans come last, in the order animate, visible, fade, which is also the order
     * invoke() uses. Mixing them up still compiles.
     */
    public ToolDockAnimTask(View view, ActionCallback actionCallback, Long delay, SidebarOverlayService sidebarOverlayService, View animatedView, ViewGroup viewGroup, boolean animate, boolean visible, boolean fade) {
        this.view = view;
        this.callback = actionCallback;
        this.delay = delay;
        this.service = sidebarOverlayService;
        this.animatedView = animatedView;
        this.viewGroup = viewGroup;
        this.animate = animate;
        this.visible = visible;
        this.fade = fade;
    }

    /**
     * Declared after the constructor but still a final field assigned there. Java allows the
     * assignment wherever the declaration appears in the class.
     */
    public final boolean animate;

    @Override // callback.ActionCallback
    public final Object invoke() {
        return SidebarOverlayServiceToolDockAnimKt.runToolDockAnimation(this.view, this.callback, this.delay, this.service, this.animatedView, this.viewGroup, this.animate, this.visible, this.fade);
    }
}
