/*
 * A PurchaseInfo under another name; the constructor throws JSONException when the purchase text
 * is not a JSON object.
 */
package com.solsatra.android.ANMP.GloftTOHM.iab;

import org.json.JSONException;

/**
 * A purchase handed back by a purchase flow.
 */
public class PurchaseData extends PurchaseInfo {
    public PurchaseData(String jsonPurchaseInfo, String signature) throws JSONException {
        super(jsonPurchaseInfo, signature);
    }
}
