/*
 * Carries a module, a Promise and two strings into a Runnable so a text result can be handled when
 * the task runs. Kind 0 passes them to onSummaryTextReady$lambda$1, and any other kind passes them
 * to onOcrTextRecognized$lambda$1, in the same argument order.
 */
package com.brivotix.app;

import com.facebook.react.bridge.Promise;

public final class SidePlusModelTaskRunner implements Runnable {
    public final int kind;
    public final String firstText;
    public final Promise promise;
    public final SidePlusOnDeviceAiModule module;
    public final String secondText;

    public SidePlusModelTaskRunner(SidePlusOnDeviceAiModule sidePlusOnDeviceAiModule, Promise promise, String str, String str2, int i) {
        this.kind = i;
        this.module = sidePlusOnDeviceAiModule;
        this.promise = promise;
        // firstText is the earlier string argument and secondText the later one, and both handlers
        // receive them in that order.
        this.firstText = str;
        this.secondText = str2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                SidePlusOnDeviceAiModule.onSummaryTextReady$lambda$1(this.module, this.promise, this.firstText, this.secondText);
                break;
            default:
                SidePlusOnDeviceAiModule.onOcrTextRecognized$lambda$1(this.module, this.promise, this.firstText, this.secondText);
                break;
        }
    }
}
