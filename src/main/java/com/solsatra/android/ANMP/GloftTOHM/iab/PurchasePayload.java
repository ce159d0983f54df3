/*
 * Serialises the two values into a JSON object with keys cpPref and pType. JSONObject.put removes
 * a key when given null, so a null value leaves its key out, and two nulls give "{}".
 */
package com.solsatra.android.ANMP.GloftTOHM.iab;

import org.json.JSONObject;

/**
 * The developer payload of a purchase: the item's attribute and property, as JSON.
 */
public class PurchasePayload {
    private final String cpPref;
    private final String pType;

    public PurchasePayload(String cpPref, String pType) {
        this.cpPref = cpPref;
        this.pType = pType;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("cpPref", cpPref);
            json.put("pType", pType);
        } catch (Exception e) {
        }
        return json.toString();
    }
}
