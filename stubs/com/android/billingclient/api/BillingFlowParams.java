// Stand-in (not the real library) for Google Play Billing's com.android.billingclient.api.BillingFlowParams: only
// the builder calls this project makes (each builder is the built object itself; the stand-in reads nothing).
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
  public static final class ProductDetailsParams {
    private ProductDetailsParams() {}

    public static ProductDetailsParams newBuilder() {
      return new ProductDetailsParams();
    }

    public ProductDetailsParams setProductDetails(ProductDetails productDetails) {
      return this;
    }

    public ProductDetailsParams build() {
      return this;
    }
  }

  private BillingFlowParams() {}

  public static BillingFlowParams newBuilder() {
    return new BillingFlowParams();
  }

  public BillingFlowParams setProductDetailsParamsList(List<ProductDetailsParams> list) {
    return this;
  }

  public BillingFlowParams build() {
    return this;
  }
}
