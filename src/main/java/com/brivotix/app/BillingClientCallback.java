/*
 * Adapts a BillingModule query to a Kotlin one-argument function that receives a BillingClient, so
 * the query runs once a client is at hand and reports through the stored React Native Promise. The
 * kind code chooses the product, owned-purchase or owned-premium query.
 */
package com.brivotix.app;

import com.android.billingclient.api.BillingClient;
import com.facebook.react.bridge.Promise;

import kotlin.jvm.functions.Function1;

public final class BillingClientCallback implements Function1 {

    public final int kind;

    public final Promise promise;

    public final BillingModule module;

    public BillingClientCallback(Promise promise, BillingModule module, int kind) {
        this.kind = kind;
        this.promise = promise;
        this.module = module;
    }

    /**
     * Shorthand for kind 0, the product query.
     */
    public BillingClientCallback(BillingModule module, Promise promise) {
        this.kind = 0;
        this.module = module;
        this.promise = promise;
    }

    @Override
    public final Object invoke(Object obj) {
        // Kind 0 is products and kind 1 is owned purchases; any other value, such as 2, goes to
        // the owned-premium query.
        switch (kind) {
            case 0: return BillingModule.queryProductsWithClient(promise, module, (BillingClient) obj);
            case 1: return BillingModule.queryOwnedPurchasesWithClient(promise, module, (BillingClient) obj);
            default: return BillingModule.queryOwnedPremiumWithClient(promise, module, (BillingClient) obj);
        }
    }
}
