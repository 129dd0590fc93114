/*
 * One class serves two separate completions: a purchase acknowledgement and the completion of a
 * C4.i task. The untyped owner and payload fields are cast differently by each callback, so the
 * caller must supply a BillingModule and a Purchase for the acknowledgement use, or a
 * ReviewManager and an Activity for the C4.i use.
 */
package com.brivotix.app;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.facebook.react.bridge.Promise;
import com.google.android.play.core.review.ReviewManager;

public final class BillingReviewCallback implements AcknowledgePurchaseResponseListener, C4.e_2 {

    public BillingReviewCallback(Promise promise, Object owner, Object payload) {
        this.promise = promise;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // Wrong types surface here as ClassCastException, since nothing records which use the
        // instance was built for.
        BillingModule module = (BillingModule) owner;
        Purchase purchase = (Purchase) payload;
        BillingModule.onPurchaseAcknowledged(promise, module, purchase, billingResult);
    }

    @Override
    public void onComplete(C4.i task) {
        ReviewManager manager = (ReviewManager) owner;
        Activity activity = (Activity) payload;
        SidebarOverlayModule.onReviewFlowComplete(promise, manager, activity, task);
    }

    public final Promise promise;

    public final Object owner;

    public final Object payload;

}
