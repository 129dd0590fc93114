/*
 * Kotlin one-argument function that, given a BillingClient, calls
 * BillingModule.queryPurchaseDetails with the label, mode and Activity captured here, returning
 * whatever that method returns.
 */
package com.brivotix.app;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;

import kotlin.jvm.functions.Function1;

public final class BillingPurchaseFlow implements Function1 {

    public BillingPurchaseFlow(String label, BillingModule module, Activity activity, int mode) {
        this.module = module;
        this.mode = mode;
        this.label = label;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        Activity activity = this.activity;
        // The argument must be a BillingClient; anything else throws ClassCastException.
        return BillingModule.queryPurchaseDetails(this.module, this.mode, this.label, activity, (BillingClient) obj);
    }

    public final BillingModule module;

    public final int mode;

    public final String label;

    public final Activity activity;

}
