/*
 * Parses the purchase JSON once in the constructor, failing with JSONException on bad text, and
 * keeps the raw text and signature unchanged for verification. The getters use opt methods, so a
 * missing token or product id gives "" and a missing acknowledged flag gives false.
 */
package com.solsatra.android.ANMP.GloftTOHM.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store signed it: its JSON and signature.
 */
public class PurchaseInfo {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public PurchaseInfo(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return json.optString("productId");
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }
}
