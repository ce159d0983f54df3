/*
 * Reads the whole products resource as UTF-8 JSON once, in the constructor. Any read or parse
 * failure leaves an empty object, so every lookup then returns "". Lookups go through item, which
 * gives an empty object for a missing items map or product, so callers never get null.
 */
package com.solsatra.android.ANMP.GloftTOHM.iab.common;

import android.content.Context;

import com.solsatra.android.ANMP.GloftTOHM.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * The game's product list (res/raw/products.json): the store account, and for each product
 * its attributes and its "properties".
 */
public class StringVault {
    private JSONObject vault = new JSONObject();

    public StringVault(Context context) {
        try {
            InputStream in = context.getResources().openRawResource(R.raw.products);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int count;
            // Stops at end of stream, when read returns -1.
            while ((count = in.read(buf)) > 0)
                out.write(buf, 0, count);
            in.close();
            vault = new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
        }
    }

    public String getAccount() {
        return vault.optString("account");
    }

    public String getItemAttribute(String sku, String name) {
        return item(sku).optString(name);
    }

    public String getItemProperty(String sku, String name) {
        JSONObject properties = item(sku).optJSONObject("properties");
        // A product without a properties object reads every property as "".
        return properties == null ? "" : properties.optString(name);
    }

    private JSONObject item(String sku) {
        JSONObject items = vault.optJSONObject("items");
        JSONObject item = items == null ? null : items.optJSONObject(sku);
        return item == null ? new JSONObject() : item;
    }
}
