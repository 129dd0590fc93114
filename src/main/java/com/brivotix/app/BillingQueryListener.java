/*
 * Serves as both the product-details listener and the purchases listener for Play Billing queries,
 * forwarding each response together with the stored Promise and module to BillingModule.
 * Product-details responses go to onProductsQueried whatever the kind; only purchase responses
 * read the kind code.
 */
package com.brivotix.app;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.facebook.react.bridge.Promise;

import java.util.List;

public final class BillingQueryListener implements PurchasesResponseListener, ProductDetailsResponseListener {

    public final int kind;

    public BillingQueryListener(Promise promise, BillingModule module, int kind) {
        this.kind = kind;
        this.promise = promise;
        this.module = module;
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
        BillingModule.onProductsQueried(promise, module, billingResult, queryProductDetailsResult);
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
        // Kind 0 routes to the owned-purchases handler; every other kind goes to the owned-premium
        // handler. The raw list is passed on without checks.
        switch (kind) {
            case 0: BillingModule.onOwnedPurchasesQueried(promise, module, billingResult, list); return;
            default: BillingModule.onOwnedPremiumQueried(promise, module, billingResult, list); return;
        }
    }

    public final Promise promise;

    public final BillingModule module;

}
