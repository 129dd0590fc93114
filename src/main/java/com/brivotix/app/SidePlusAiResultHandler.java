/*
 * Wraps a SidePlusOnDeviceAiModule and a Promise as a Function1 so that module results can settle
 * the promise. Kind 0 sends a Throwable to onOcrTextFailed$lambda$1, and kind 1 sends a String to
 * onOcrTextExtracted$lambda$0. Any other kind sends a Throwable to onSummaryTextFailed$lambda$1.
 */
package com.brivotix.app;

import com.facebook.react.bridge.Promise;

import kotlin.jvm.functions.Function1;

public final class SidePlusAiResultHandler implements Function1 {
    public final int kind;
    public final SidePlusOnDeviceAiModule module;
    public final Promise promise;

    public SidePlusAiResultHandler(SidePlusOnDeviceAiModule sidePlusOnDeviceAiModule, Promise promise, int i) {
        this.kind = i;
        this.module = sidePlusOnDeviceAiModule;
        this.promise = promise;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return SidePlusOnDeviceAiModule.onOcrTextFailed$lambda$1(this.module, this.promise, (Throwable) obj);
            case 1:
                return SidePlusOnDeviceAiModule.onOcrTextExtracted$lambda$0(this.module, this.promise, (String) obj);
            default:
                return SidePlusOnDeviceAiModule.onSummaryTextFailed$lambda$1(this.module, this.promise, (Throwable) obj);
        }
    }
}
