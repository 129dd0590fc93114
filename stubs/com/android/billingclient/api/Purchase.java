// Stand-in (not the real library) for Google Play Billing's com.android.billingclient.api.Purchase: only the
// members this project calls. The stand-in never makes one; a test may, from JSON such as
// {"productIds":["id"],"purchaseToken":"t","purchaseTime":0,"purchaseState":1} (purchaseState holds a PurchaseState value).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
  public static final class PurchaseState {
    public static final int PURCHASED = 1;

    private PurchaseState() {}
  }

  private final String originalJson;
  private final String signature;
  private final JSONObject json;

  public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
    this.originalJson = jsonPurchaseInfo;
    this.signature = signature;
    this.json = new JSONObject(jsonPurchaseInfo);
  }

  public List<String> getProducts() {
    List<String> out = new ArrayList<>();
    JSONArray ids = json.optJSONArray("productIds");
    for (int i = 0; ids != null && i < ids.length(); i++) out.add(ids.optString(i));
    return out;
  }

  public String getPurchaseToken() {
    return json.optString("purchaseToken");
  }

  public long getPurchaseTime() {
    return json.optLong("purchaseTime");
  }

  public int getPurchaseState() {
    return json.optInt("purchaseState");
  }

  public String getOriginalJson() {
    return originalJson;
  }

  public String getSignature() {
    return signature;
  }
}
