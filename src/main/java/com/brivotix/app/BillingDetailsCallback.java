/*
 * Receives a Play Billing product-details response and hands it, with the purchase context
 * captured at construction, to BillingModule.onPurchaseDetailsQueried. The kind, product id,
 * client and Activity travel with the response because the listener interface itself supplies only
 * the result and the details.
 */
package com.brivotix.app;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;

public final class BillingDetailsCallback implements ProductDetailsResponseListener {

    public final int kind;

    public final BillingModule module;

    public final String productId;

    public final BillingClient client;

    public final Activity activity;

    public BillingDetailsCallback(BillingModule module, int kind, String productId, Activity activity, BillingClient client) {
        this.kind = kind;
        this.module = module;
        this.productId = productId;
        this.client = client;
        this.activity = activity;
    }

    @Override
    public final void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
        // The argument order here differs from the constructor's: kind comes first, then module,
        // and the client comes before the Activity.
        BillingModule.onPurchaseDetailsQueried(kind, module, productId, client, activity, billingResult, queryProductDetailsResult);
    }
}
