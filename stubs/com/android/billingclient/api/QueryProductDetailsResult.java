// Stand-in (not the real library) for Google Play Billing's com.android.billingclient.api.QueryProductDetailsResult.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
  private final List<ProductDetails> productDetailsList;

  QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
    this.productDetailsList = productDetailsList;
  }

  public List<ProductDetails> getProductDetailsList() {
    return productDetailsList;
  }
}
