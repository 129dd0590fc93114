// Stand-in (not the real library) for Google Play Billing's com.android.billingclient.api.BillingClient: only the
// members this project calls. There is no Play Store here, and the stand-in answers UNPAID:
// - startConnection: setup finishes OK;
// - queryProductDetailsAsync: OK with no products (so nothing can be offered or bought);
// - queryPurchasesAsync: OK with the purchases in OWNED_FOR_TESTS, which is empty unless test code in this
//   package fills it (the one switch to "paid"; the stand-in itself never adds a purchase);
// - launchBillingFlow: BILLING_UNAVAILABLE, and the purchase listener is never called (no purchase is made);
// - acknowledgePurchase: OK only for a token in OWNED_FOR_TESTS, else ITEM_NOT_OWNED.
// Listeners are called at once on the calling thread. The builder is the client itself.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BillingClient {
  /** Owned purchases reported by the stand-in. Package-private: only a test in this package may fill it. */
  static final List<Purchase> OWNED_FOR_TESTS = new CopyOnWriteArrayList<>();

  public static final class BillingResponseCode {
    public static final int OK = 0;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int ITEM_NOT_OWNED = 8;

    private BillingResponseCode() {}
  }

  public static final class ProductType {
    public static final String INAPP = "inapp";

    private ProductType() {}
  }

  private BillingClient() {}

  public static BillingClient newBuilder(Context context) {
    return new BillingClient();
  }

  public BillingClient setListener(PurchasesUpdatedListener listener) {
    return this;
  }

  public BillingClient enablePendingPurchases(PendingPurchasesParams params) {
    return this;
  }

  public BillingClient build() {
    return this;
  }

  public void startConnection(BillingClientStateListener listener) {
    listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
  }

  public void endConnection() {}

  public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
    listener.onProductDetailsResponse(
        new BillingResult(BillingResponseCode.OK, ""), new QueryProductDetailsResult(Collections.emptyList()));
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
    listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(OWNED_FOR_TESTS));
  }

  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing stand-in: no Play Store, nothing can be bought");
  }

  public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
    boolean owned = false;
    for (Purchase p : OWNED_FOR_TESTS) owned |= p.getPurchaseToken().equals(params.purchaseToken);
    listener.onAcknowledgePurchaseResponse(
        new BillingResult(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ""));
  }
}
