// Stand-in (not the real library) for Google Play Billing's com.android.billingclient.api.ProductDetailsResponseListener.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
  void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
