package com.briderex.orderup.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service signed it: the signed JSON and its signature.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;

    Purchase(String json, String signature) throws JSONException {
        mOriginalJson = json;
        mSignature = signature;
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    String getToken() {
        return mToken;
    }

    /** The signed data, as the purchase check sends it to the game's server. */
    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson;
    }
}
