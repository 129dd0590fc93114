/*
 * Adapts one of two SidePlusOnDeviceAiModule handlers to the one-argument Function1 interface,
 * chosen by kind. Kind 0 treats callback as a Promise and argument as a String, and passes the
 * invoked String to onSummaryTextReady$lambda$0. Any other kind treats them as a Function1 and a
 * TextRecognizer, and passes the invoked Text to onOcrTextRecognized$lambda$0.
 */
package com.brivotix.app;

import com.facebook.react.bridge.Promise;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognizer;

import kotlin.jvm.functions.Function1;

public final class SidePlusAiCallback implements Function1 {
    public final int kind;
    public final Object callback;
    public final SidePlusOnDeviceAiModule module;
    public final Object argument;

    public SidePlusAiCallback(SidePlusOnDeviceAiModule sidePlusOnDeviceAiModule, Object obj, Object obj2, int i) {
        this.kind = i;
        this.module = sidePlusOnDeviceAiModule;
        this.callback = obj;
        this.argument = obj2;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // The casts happen on each call, so a kind that does not match the stored objects fails
        // with ClassCastException when invoke runs, not at construction.
        switch (this.kind) {
            case 0:
                return SidePlusOnDeviceAiModule.onSummaryTextReady$lambda$0(this.module, (Promise) this.callback, (String) this.argument, (String) obj);
            default:
                return SidePlusOnDeviceAiModule.onOcrTextRecognized$lambda$0(this.module, (Function1) this.callback, (TextRecognizer) this.argument, (Text) obj);
        }
    }
}
