// Stand-in (not the real library) for Google Play Billing's com.android.billingclient.api.QueryPurchasesParams:
// only the builder calls this project makes (the builder is the built object itself).
package com.android.billingclient.api;

public final class QueryPurchasesParams {
  private QueryPurchasesParams() {}

  public static QueryPurchasesParams newBuilder() {
    return new QueryPurchasesParams();
  }

  public QueryPurchasesParams setProductType(String productType) {
    return this;
  }

  public QueryPurchasesParams build() {
    return this;
  }
}
