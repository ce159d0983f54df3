/*
 * Builds the product list from the game's raw resource when constructed and publishes itself as
 * the single instance, then answers type questions about a product from that list. Billing
 * callbacks are passed straight to GMPUtils. A delivered purchase is copied into InAppBilling's
 * static fields, then the transaction ends and GMPUtils consumes the purchase.
 */
package com.solsatra.android.ANMP.GloftTOHM.iab;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.solsatra.android.ANMP.GloftTOHM.GL2JNIActivity;
import com.solsatra.android.ANMP.GloftTOHM.iab.common.StringVault;

import java.util.List;

/**
 * The game's product list and the billing client's purchases listener. getInstance is null
 * until the start makes billing ready.
 */
public class GMPHelper implements PurchasesUpdatedListener {
    private static GMPHelper instance = null;
    private final StringVault vault;
    public String currentItem = null;

    public GMPHelper(Context context) {
        vault = new StringVault(context);
        instance = this;
    }

    public static GMPHelper getInstance() {
        return instance;
    }

    public StringVault getStringVault() {
        return vault;
    }

    public void setCurrentItem(String sku) {
        currentItem = sku;
    }

    /**
     * A product is a subscription only when its "type" attribute equals the billing library's subs
     * value. A product missing from the list reads as "" and so counts as an in-app item.
     */
    public boolean isSubscription(String sku) {
        return BillingClient.SkuType.SUBS.equals(vault.getItemAttribute(sku, "type"));
    }

    /**
     * Consumable means a non-subscription whose "consumable" property is exactly "yes"; any other
     * value, or none, is not consumable.
     */
    public boolean isConsumable(String sku) {
        return !isSubscription(sku) && isConsumableItem(sku);
    }

    public boolean isConsumableSubscription(String sku) {
        return isSubscription(sku) && isConsumableItem(sku);
    }

    private boolean isConsumableItem(String sku) {
        return "yes".equals(vault.getItemProperty(sku, "consumable"));
    }

    /**
     * A verified purchase becomes the transaction's item and is consumed or acknowledged.
     */
    public void handlePurchase(PurchaseData purchase) {
        // The item fields are filled before endTransaction clears pendingSku. The purchase is then
        // consumed with the main activity as context and no callback.
        InAppBilling.itemId = purchase.getSku();
        InAppBilling.itemData = purchase.getOriginalJson();
        InAppBilling.itemSignature = purchase.getSignature();
        InAppBilling.getInstance().endTransaction();
        GMPUtils.getInstance().consumePurchase(GL2JNIActivity.getActivityContext(), purchase, null);
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        GMPUtils.getInstance().onPurchasesUpdated(result, purchases);
    }
}
