/*
 * Implements three callback interfaces over one stored target, which each method casts
 * differently. onActivityResult casts it to an activity, onComplete to a Promise, and onSuccess to
 * a SidePlusAiCallback. An instance therefore works only through the interface whose cast matches
 * the object it was built with.
 */
package com.brivotix.app;

import com.facebook.react.bridge.Promise;

public final class SidePlusResultCallback implements C4.g_2, e.b_2, C4.e_2 {
    public final Object target;

    public SidePlusResultCallback(Object obj) {
        this.target = obj;
    }

    @Override
    public void onActivityResult(Object obj) {
        SidePlusRequestAssistantActivity.onRoleResult$lambda$5((SidePlusRequestAssistantActivity) this.target, (e.a_2) obj);
    }

    @Override
    public void onComplete(C4.i task) {
        SidebarOverlayModule.onTaskComplete((Promise) this.target, task);
    }

    @Override
    public void onSuccess(Object obj) {
        SidePlusOnDeviceAiModule.invokeSuccessCallback$lambda$0((SidePlusAiCallback) this.target, obj);
    }
}
