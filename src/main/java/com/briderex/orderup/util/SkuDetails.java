/*
 * Reads a product's SKU and price from one entry of the details list. A missing productId throws
 * JSONException; a missing price gives an empty string.
 */
package com.briderex.orderup.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details from the billing service's JSON.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
    }

    String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
