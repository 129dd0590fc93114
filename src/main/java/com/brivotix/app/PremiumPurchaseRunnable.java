/*
 * Runnable that runs one of two PremiumModule operations with a SKU, a token and a React Native
 * Promise that reports the outcome. Constructor order picks the operation: sku first fetches
 * premium status, module first verifies a Play receipt.
 */
package com.brivotix.app;

import com.facebook.react.bridge.Promise;

public final class PremiumPurchaseRunnable implements Runnable {

    public final int kind;

    public final PremiumModule module;

    public final String sku;

    public final String token;

    public final Promise promise;

    public PremiumPurchaseRunnable(String sku, PremiumModule module, String token, Promise promise) {
        this.kind = 0;
        this.sku = sku;
        this.module = module;
        this.token = token;
        this.promise = promise;
    }

    public PremiumPurchaseRunnable(PremiumModule module, String sku, String token, Promise promise) {
        this.kind = 1;
        this.module = module;
        this.sku = sku;
        this.token = token;
        this.promise = promise;
    }

    @Override
    public final void run() {
        // Any kind other than 0 verifies the receipt; only the constructors set kind.
        switch (kind) {
            case 0: PremiumModule.runFetchPremiumStatus(module, sku, token, promise); return;
            default: PremiumModule.runVerifyPlayReceipt(module, sku, token, promise); return;
        }
    }
}
