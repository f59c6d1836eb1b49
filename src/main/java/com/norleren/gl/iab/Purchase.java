package com.norleren.gl.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reported it (its purchase data JSON), made only after the data's signature was
 * verified. It only reports the purchase: whether it counts is decided by the app's server (paydata).
 */
public class Purchase {
    private final String itemType;
    private final String sku;
    private final String token;

    /** itemType is "inapp" or "subs"; purchaseData must hold productId and purchaseToken. */
    Purchase(String itemType, String purchaseData) throws JSONException {
        JSONObject data = new JSONObject(purchaseData);
        this.itemType = itemType;
        this.sku = data.getString("productId");
        this.token = data.getString("purchaseToken");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
