// Stand-in for the Play Billing client (com.android.billingclient), which no registry here
// serves. Only what GMPUtils uses. It connects at once and answers product, purchase and
// history queries from what a test has put in it (addSkuDetails, addPurchase); it answers
// every purchase flow as unpaid: no purchase is made, an owned product is reported as owned.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Checks nothing: enablePendingPurchases records nothing and a missing listener is
         * accepted, whereas the real builder throws for either.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static final List<SkuDetails> products = new ArrayList<>();
    /** Purchases by product type: those owned now, and all ever made. */
    private static final Map<String, List<Purchase>> owned = new HashMap<>();
    private static final Map<String, List<Purchase>> history = new HashMap<>();

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** A product the store sells. */
    public static synchronized void addSkuDetails(SkuDetails details) {
        products.add(details);
    }

    /** A purchase the user owns, of the given product type. */
    public static synchronized void addPurchase(String skuType, Purchase purchase) {
        of(owned, skuType).add(purchase);
        of(history, skuType).add(purchase);
    }

    /** Forgets every product and purchase. */
    public static synchronized void clear() {
        products.clear();
        owned.clear();
        history.clear();
    }

    private static List<Purchase> of(Map<String, List<Purchase>> purchases, String skuType) {
        if (!purchases.containsKey(skuType))
            purchases.put(skuType, new ArrayList<Purchase>());
        return purchases.get(skuType);
    }

    private static BillingResult result(int code) {
        return new BillingResult(code);
    }

    /**
     * The listener hears OK synchronously, before this returns, and onBillingServiceDisconnected
     * is never called; the real client answers later, once bound to the Play service.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    /**
     * Every feature is reported as supported, unlike the real client, which can return
     * FEATURE_NOT_SUPPORTED.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK);
    }

    /**
     * The listener is called synchronously on the caller's thread, unlike the real client, which
     * answers later; consumeAsync, acknowledgePurchase and queryPurchaseHistoryAsync do the same
     * here.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (SkuDetails details : products)
                if (details.getType().equals(params.getSkuType()) && params.getSkusList().contains(details.getSku()))
                    found.add(details);
        }
        detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
    }

    /**
     * Shows no payment screen: the listener hears on the main thread that the user left it
     * unpaid, or that the product is owned already.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails details = params.getSkuDetails();
        if (details == null)
            return result(BillingResponseCode.ITEM_UNAVAILABLE);
        boolean isOwned = false;
        synchronized (BillingClient.class) {
            for (Purchase purchase : of(owned, details.getType()))
                isOwned |= purchase.getSku().equals(details.getSku());
        }
        final BillingResult answer = result(isOwned ? BillingResponseCode.ITEM_ALREADY_OWNED
                : BillingResponseCode.USER_CANCELED);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(answer, new ArrayList<Purchase>());
            }
        });
        return result(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> found;
        synchronized (BillingClient.class) {
            found = new ArrayList<>(of(owned, skuType));
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), found);
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        List<PurchaseHistoryRecord> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : of(history, skuType))
                found.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
        }
        historyListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), found);
    }

    private static List<Purchase> ownerOf(String token) {
        for (List<Purchase> purchases : owned.values())
            for (Purchase purchase : purchases)
                if (purchase.getPurchaseToken().equals(token))
                    return purchases;
        return null;
    }

    private static Purchase withToken(List<Purchase> purchases, String token) {
        for (Purchase purchase : purchases)
            if (purchase.getPurchaseToken().equals(token))
                return purchase;
        return null;
    }

    /** A consumed purchase is owned no more; it stays in the history. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        String token = params.getPurchaseToken();
        List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = ownerOf(token);
            if (purchases != null)
                purchases.remove(withToken(purchases, token));
        }
        consumeListener.onConsumeResponse(result(purchases == null ? BillingResponseCode.ITEM_NOT_OWNED
                : BillingResponseCode.OK), token);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        String token = params.getPurchaseToken();
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            List<Purchase> purchases = ownerOf(token);
            if (purchases != null) {
                Purchase purchase = withToken(purchases, token);
                try {
                    JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
                    purchases.set(purchases.indexOf(purchase), new Purchase(json.toString(), purchase.getSignature()));
                    code = BillingResponseCode.OK;
                } catch (JSONException e) {
                }
            }
        }
        ackListener.onAcknowledgePurchaseResponse(result(code));
    }
}
