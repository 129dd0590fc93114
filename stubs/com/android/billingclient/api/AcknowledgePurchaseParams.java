// Stand-in (not the real library) for Google Play Billing's com.android.billingclient.api.AcknowledgePurchaseParams:
// only the builder calls this project makes (the builder is the built object itself).
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
  String purchaseToken;

  private AcknowledgePurchaseParams() {}

  public static AcknowledgePurchaseParams newBuilder() {
    return new AcknowledgePurchaseParams();
  }

  public AcknowledgePurchaseParams setPurchaseToken(String purchaseToken) {
    this.purchaseToken = purchaseToken;
    return this;
  }

  public AcknowledgePurchaseParams build() {
    return this;
  }
}
