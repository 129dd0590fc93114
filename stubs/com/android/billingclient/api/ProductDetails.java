// Stand-in (not the real library) for Google Play Billing's com.android.billingclient.api.ProductDetails: only the
// members this project calls. The stand-in store has no products, so it never makes one.
package com.android.billingclient.api;

/**
 * Keeps id, title, description and one-time offer as plain fields set by package-private
 * constructors, where Play Billing parses them from the store's JSON.
 */
public final class ProductDetails {
  public static final class OneTimePurchaseOfferDetails {
    private final String formattedPrice;
    private final String priceCurrencyCode;
    private final long priceAmountMicros;

    OneTimePurchaseOfferDetails(String formattedPrice, String priceCurrencyCode, long priceAmountMicros) {
      this.formattedPrice = formattedPrice;
      this.priceCurrencyCode = priceCurrencyCode;
      this.priceAmountMicros = priceAmountMicros;
    }

    public String getFormattedPrice() {
      return formattedPrice;
    }

    public String getPriceCurrencyCode() {
      return priceCurrencyCode;
    }

    public long getPriceAmountMicros() {
      return priceAmountMicros;
    }
  }

  private final String productId;
  private final String title;
  private final String description;
  private final OneTimePurchaseOfferDetails offer;

  ProductDetails(String productId, String title, String description, OneTimePurchaseOfferDetails offer) {
    this.productId = productId;
    this.title = title;
    this.description = description;
    this.offer = offer;
  }

  public String getProductId() {
    return productId;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
    return offer;
  }
}
