// Stand-in (not the real library) for Google Play Billing's com.android.billingclient.api.PendingPurchasesParams:
// only the builder calls this project makes (the builder is the built object itself).
package com.android.billingclient.api;

public final class PendingPurchasesParams {
  private PendingPurchasesParams() {}

  public static PendingPurchasesParams newBuilder() {
    return new PendingPurchasesParams();
  }

  public PendingPurchasesParams enableOneTimeProducts() {
    return this;
  }

  public PendingPurchasesParams build() {
    return this;
  }
}
