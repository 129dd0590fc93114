// Stand-in (not the real library) for Google Play Billing's com.android.billingclient.api.QueryProductDetailsParams:
// only the builder calls this project makes (each builder is the built object itself; the stand-in reads nothing).
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
  public static final class Product {
    private Product() {}

    public static Product newBuilder() {
      return new Product();
    }

    public Product setProductId(String productId) {
      return this;
    }

    public Product setProductType(String productType) {
      return this;
    }

    public Product build() {
      return this;
    }
  }

  private QueryProductDetailsParams() {}

  public static QueryProductDetailsParams newBuilder() {
    return new QueryProductDetailsParams();
  }

  public QueryProductDetailsParams setProductList(List<Product> productList) {
    return this;
  }

  public QueryProductDetailsParams build() {
    return this;
  }
}
