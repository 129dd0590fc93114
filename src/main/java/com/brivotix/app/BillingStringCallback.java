/*
 * Two-argument Kotlin function that takes an error code and a message as strings and forwards them
 * to one of BillingModule's rejection handlers, chosen by kind.
 */
package com.brivotix.app;

import com.facebook.react.bridge.Promise;

import kotlin.jvm.functions.Function2;

public final class BillingStringCallback implements Function2 {

    public final int kind;

    public final Object target;

    public BillingStringCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object code, Object message) {
        // Kinds 0 to 2 expect target to be a Promise; any other kind expects a BillingModule, so
        // target and kind must be set together.
        switch (kind) {
            case 0: return BillingModule.rejectProductQuery((Promise) target, (String) code, (String) message);
            case 1: return BillingModule.rejectOwnedPurchasesQuery((Promise) target, (String) code, (String) message);
            case 2: return BillingModule.rejectOwnedPremiumQuery((Promise) target, (String) code, (String) message);
            default: return BillingModule.rejectPurchase((BillingModule) target, (String) code, (String) message);
        }
    }
}
