/*
 * Holds the current purchase in static fields, plus a lazily created singleton that tracks its
 * state. buyItem sets state 1 and starts the purchase screen, onPurchaseReceived sets 2, and
 * endTransaction clears the pending product. getString builds a key from its two indices; for
 * example, table 1 and index 0 give "k1.0", and lookupString returns the same.
 */
package com.solsatra.android.ANMP.GloftTOHM.iab;

import android.app.Activity;
import android.content.Intent;

import com.solsatra.android.ANMP.GloftTOHM.GL2JNIActivity;

/**
 * The game's purchase transaction: the item being bought and where the transaction stands.
 * The billing code names its keys, classes and methods by indices (getString, lookupString);
 * this build holds an opaque key for each index, not the game's strings.
 */
public class InAppBilling {
    public static String itemId = null;
    public static String itemData = null;
    public static String itemPrice = null;
    public static String itemSignature = null;
    public static String pendingSku = null;
    public static String purchaseState = null;
    public static String signature = null;
    public static int billingMode = 0;
    public static int purchaseStatus = 0;

    private static InAppBilling instance = null;
    private int state = 0;

    public static InAppBilling getInstance() {
        if (instance == null)
            instance = new InAppBilling();
        return instance;
    }

    public static String getString(int table, int index) {
        return "k" + table + "." + index;
    }

    public static String lookupString(int table, int index) {
        return getString(table, index);
    }

    /**
     * Begins the transaction for a product and starts GMPActivity to buy it.
     */
    public void buyItem(String productId) {
        itemId = productId;
        pendingSku = productId;
        // Clears the previous purchase's data so an old JSON, price or signature is not read as
        // belonging to the new item.
        itemData = null;
        itemPrice = null;
        itemSignature = null;
        setState(1);
        // Null until the main activity's onCreate has run, so a purchase cannot start before then.
        Activity activity = GL2JNIActivity.getActivityContext();
        Intent intent = new Intent(activity, GMPActivity.class);
        intent.putExtra(GMPUtils.EXTRA_ITEM_ID, productId);
        intent.putExtra(GMPUtils.EXTRA_REQUEST_TYPE, 1);
        activity.startActivity(intent);
    }

    public void setState(int newState) {
        state = newState;
    }

    public void onPurchaseReceived() {
        setState(2);
    }

    /**
     * Only the pending product is cleared. itemId, itemData and itemSignature stay for later
     * readers, and state keeps its last value.
     */
    public void endTransaction() {
        pendingSku = null;
    }
}
