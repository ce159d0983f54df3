/*
 * Wraps one billing client for connecting, querying owned purchases and purchase history, fetching
 * SKU details, launching purchases, and consuming or acknowledging them. Each public request packs
 * its arguments into a Bundle under short keys and starts an inner IABAsyncTask, whose
 * doInBackground runs on a new thread. Results go to an IABCallback as Bundles carrying
 * EXTRA_RESPONSE_CODE. Every task reads the shared connected flag, which StartConnectionTask's
 * listener sets; a task that finds no connection sleeps and chains itself after a new
 * StartConnectionTask. skuDetailsCache is filled by SkuDetailsTask and read by PurchaseFlowTask,
 * so fetchSkuDetails must have cached a SKU before purchaseItem can buy it. A purchase's outcome
 * arrives later through onPurchasesUpdated, which reports to the pendingCallback stored by
 * PurchaseFlowTask.
 */
package com.solsatra.android.ANMP.GloftTOHM.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.solsatra.android.ANMP.GloftTOHM.GL2JNIActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the Play Billing client. Every request runs as an IABAsyncTask
 * and reports its result to an IABCallback.
 */
public class GMPUtils {
    public final String tag = "InAppBilling";

    //extras
    static final String EXTRA_SKU_LIST = "b1";
    static final String EXTRA_UNUSED_B2 = "b2";
    /**
     * Holds a BillingClient.SkuType value, INAPP or SUBS, set by the caller or chosen per SKU in
     * fetchSkuDetails.
     */
    static final String EXTRA_ITEM_TYPE = "b3";
    /**
     * The 1-based position of the current item in a per-item loadPurchases or loadPurchaseHistory
     * report. Items that fail the check are counted in EXTRA_ITEM_COUNT but not in this index, so
     * with 3 purchases and one failing, the indices go 1, 2 while the count stays 3.
     */
    static final String EXTRA_ITEM_INDEX = "b4";
    static final String EXTRA_ITEM_COUNT = "b5";
    //
    //result codes
    public static final int ERROR_CODE_1000 = -1000;
    /**
     * These negative codes keep this class's own failures apart from the billing library's
     * response codes, which several responses pass through unchanged. A code of zero means success
     * in every response Bundle built here.
     */
    public static final int ERROR_CODE_1001 = -1001;
    public static final int ERROR_CODE_1002 = -1002;
    public static final int ERROR_VERIFICATION_FAILED = -1003;
    public static final int ERROR_CODE_1004 = -1004;
    /**
     * Sent in place of the library's USER_CANCELED code by onPurchasesUpdated.
     */
    public static final int ERROR_USER_CANCELED = -1005;
    /**
     * Sent by onPurchasesUpdated for a purchase whose state is neither PURCHASED nor PENDING.
     */
    public static final int ERROR_UNKNOWN_PURCHASE_STATE = -1006;
    public static final int ERROR_CODE_1007 = -1007;
    public static final int ERROR_CODE_1008 = -1008;
    public static final int ERROR_CODE_1009 = -1009;
    /**
     * Used when retries run out without a connection, when there are no SKUs to query, when
     * purchase data cannot be parsed, when building the SKU JSON fails, and when
     * onPurchasesUpdated runs while disconnected or with a null list.
     */
    public static final int ERROR_GENERIC = -1010;
    public static final int ERROR_CODE_1011 = -1011;
    public static final int ERROR_CODE_1012 = -1012;
    /**
     * Sent for a purchase still in the PENDING state, which the client accepts because the
     * constructor calls enablePendingPurchases.
     */
    public static final int ERROR_PENDING_PURCHASE = -1013;

    static final String EXTRA_PRODUCT_ID = "a1";
    static final String EXTRA_ITEM_ID = "a2";
    static final String EXTRA_REQUEST_TYPE = "a3";
    /**
     * Every response Bundle carries its outcome under this key, and callbacks compare it with 0.
     */
    static final String EXTRA_RESPONSE_CODE = "a4";
    static final String EXTRA_RESPONSE_MESSAGE = "a5";
    static final String EXTRA_PAYLOAD = "a6";

    /**
     * Holds the raw purchase JSON from the library, paired with EXTRA_SIGNATURE. The PurchaseInfo
     * and PurchaseData constructors parse the two together.
     */
    static final String EXTRA_PURCHASE_DATA = "a7";
    static final String EXTRA_SIGNATURE = "a8";
    static final String EXTRA_UNUSED_A9 = "a9";

    /**
     * The map is static, so it outlives any instance. It is keyed by SKU id, added to on every
     * successful SkuDetailsTask query and never cleared here. As a result, SkuDetailsTask's output
     * lists every SKU fetched so far, not only those from the latest request.
     */
    private static HashMap<String, SkuDetails> skuDetailsCache = new HashMap<String, SkuDetails>();

    /**
     * The constructor assigns this field as well as getInstance, so a direct new GMPUtils()
     * replaces the shared instance.
     */
    private static GMPUtils instance = null;
    /**
     * Chained tasks run with this context, and IABAsyncTask casts it to Activity to post results,
     * so it must hold an Activity. purchaseItem and setContext overwrite it.
     */
    Context context;
    private BillingClient billingClient;
    /**
     * The StartConnectionTask listener writes this field: true when setup returns OK, false on
     * disconnect. Every task reads it before making a request.
     */
    boolean connected = false;
    /**
     * PurchaseFlowTask, ConsumePurchaseTask and SkuDetailsTask use this limit. Their retry count
     * starts at 0, so runs that see counts 0, 1 and 2 sleep 5 s and reconnect, and the run that
     * sees 3 gives up. That is at most 15 s of sleeping plus the connection attempts.
     */
    private final int maxRetries = 3;


    /**
     * This is set only after launchBillingFlow returns OK and is never reset in this class. Every
     * later onPurchasesUpdated call goes to the most recent purchase's callback.
     */
    IABCallback pendingCallback;

    /**
     * The constructor captures the game activity and builds the client with GMPHelper as its
     * purchases listener. It does not connect; the tasks connect on demand when they find
     * connected false.
     */
    public GMPUtils() {
        instance = this;
        context = GL2JNIActivity.getActivityContext();
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(GMPHelper.getInstance()).build();
    }


    /**
     * Returns the shared instance, creating it on first use
     */
    public static GMPUtils getInstance() {
        // Because the constructor also assigns instance, both refer to the same object after this
        // first call.
        if (instance == null)
            instance = new GMPUtils();
        return instance;
    }

    public String getErrorMessage(int responseCode) {
        return "";
    }

    /**
     * Connects the billing client. The callback receives the result
     * of the connection.
     */
    public void startConnection(IABCallback callback) {
        //start the connection to Google
        Bundle extras = new Bundle();
        // StartConnectionTask clears its extras at once, so this Bundle only serves to hold the
        // connection result.
        new StartConnectionTask(callback, extras).execute(context);
    }

    /**
     * nextTask runs with this object's context after the setup attempt, whether it succeeded or
     * failed, or at once if already connected. This is how waiting tasks get run again.
     */
    public void startConnection(IABCallback callback, IABAsyncTask nextTask) {
        //start the connection to Google
        Bundle extras = new Bundle();
        new StartConnectionTask(callback, extras, nextTask).execute(context);
    }

    /**
     * Returns true once the billing client is connected and false
     * before that or after the connection was lost
     */
    public boolean isConnected() {
        return connected;
    }

    //////////////////////////////////////////////////////////////////////
    // Load Inventory methods
    //////////////////////////////////////////////////////////////////////

    /**
     * Retrieves the list of purchases signatures and data
     */
    public void loadPurchases(Activity curActivity, IABCallback callback) {
        String type = BillingClient.SkuType.INAPP;
        loadPurchases(curActivity, callback, type);
    }

    /**
     * Results arrive as one callback per owned purchase rather than one list; see
     * LoadPurchasesTask for the Bundle contents.
     */
    public void loadPurchases(Activity curActivity, IABCallback callback, String type) {
        //Get the purchases list
        Bundle extras = new Bundle();
        extras.putString(EXTRA_ITEM_TYPE, type);

        // curActivity becomes the task's context, so the task's completion is posted to that
        // Activity's UI thread.
        new LoadPurchasesTask(callback, extras).execute(curActivity);
    }

    /**
     * Retrieves the purchase history signatures and data
     */
    public void loadPurchaseHistory(Activity curActivity, IABCallback callback) {
        loadPurchaseHistory(curActivity, callback, BillingClient.SkuType.INAPP);
    }

    /**
     * Purchase history records are reported in the same per-item format as loadPurchases, but come
     * from the history query instead of the list of currently owned purchases.
     */
    public void loadPurchaseHistory(Activity curActivity, IABCallback callback, String type) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_ITEM_TYPE, type);

        new QueryPurchasesTask(callback, extras).execute(curActivity);
    }

    /**
     * Retrieves the list of additional details for all products for the specified skus.
     */
    public void fetchSkuDetails(Activity curActivity, IABCallback callback, String prods) {
        ArrayList<String> inAppSkus = new ArrayList<String>();
        ArrayList<String> subsSkus = new ArrayList<String>();
        try {
            // A null or empty prods string leaves both lists empty and ends in ERROR_GENERIC
            // below. A JSONException stops the split at that point and keeps the SKUs already
            // sorted.
            if (!TextUtils.isEmpty(prods)) {
                JSONObject objProducts = new JSONObject(prods);
                // The product ids are read from an array under a key from
                // InAppBilling.lookupString. GMPHelper.isSubscription sorts each id into one of
                // the two lists.
                JSONArray productsArray = objProducts.getJSONArray(InAppBilling.lookupString(0, 34));
                for (int i = 0; i < productsArray.length(); i++) {
                    if (GMPHelper.getInstance().isSubscription(productsArray.getString(i))) {
                        subsSkus.add(productsArray.getString(i));
                    } else {
                        inAppSkus.add(productsArray.getString(i));
                    }
                }
            }

        } catch (JSONException e) {
        }


        //in-app and subscription SKUs are queried separately
        if (inAppSkus.size() != 0 || subsSkus.size() != 0) {

            // Each SkuDetailsParams request carries a single SkuType, so mixed lists need two
            // queries.
            if (inAppSkus.size() > 0 && subsSkus.size() == 0) {
                // only INAPPS
                Bundle extras = new Bundle();
                extras.putStringArrayList(EXTRA_SKU_LIST, inAppSkus);
                extras.putString(EXTRA_ITEM_TYPE, BillingClient.SkuType.INAPP);
                new SkuDetailsTask(callback, extras).execute(curActivity);
            } else if (inAppSkus.size() == 0 && subsSkus.size() > 0) {
                // only SUBSCRIPTIONS
                Bundle extras = new Bundle();
                extras.putStringArrayList(EXTRA_SKU_LIST, subsSkus);
                extras.putString(EXTRA_ITEM_TYPE, BillingClient.SkuType.SUBS);
                new SkuDetailsTask(callback, extras).execute(curActivity);
            } else {
                // INAPPS and SUBSCRIPTIONS
                Bundle inAppExtras = new Bundle();
                inAppExtras.putStringArrayList(EXTRA_SKU_LIST, inAppSkus);
                inAppExtras.putString(EXTRA_ITEM_TYPE, BillingClient.SkuType.INAPP);
                Bundle subsExtras = new Bundle();
                subsExtras.putString(EXTRA_ITEM_TYPE, BillingClient.SkuType.SUBS);
                subsExtras.putStringArrayList(EXTRA_SKU_LIST, subsSkus);
                // The in-app task runs first, with no callback and the subscription task as its
                // nextTask, so only the subscription task reports. For SKUs a (in-app) and b
                // (subscription), the first task caches a and starts the second, which caches b
                // and reports a JSON built from the whole cache, holding both. If the in-app query
                // fails, its code is not reported, but the subscription task still runs.
                SkuDetailsTask subsSkuDetailsTask = new SkuDetailsTask(callback, subsExtras);
                SkuDetailsTask inAppSkuDetailsTask = new SkuDetailsTask(null, inAppExtras, subsSkuDetailsTask);

                inAppSkuDetailsTask.execute(curActivity);
            }

        } else {
            // With no SKUs at all, the callback is called directly on the calling thread, while
            // other results come from worker or listener threads.
            Bundle response = new Bundle();
            response.putInt(EXTRA_RESPONSE_CODE, ERROR_GENERIC);
            callback.onResult(response);
        }

    }


    //////////////////////////////////////////////////////////////////////
    // Load Inventory methods - END
    //////////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////
    // In-App Purchase methods
    //////////////////////////////////////////////////////////////////////
    public void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * Initiates a purchase for a given product
     */
    public void purchaseItem(Activity curActivity, String sku, IABCallback callback, String payload) {
        //create purchase request
        Bundle extras = new Bundle();
        extras.putString(EXTRA_PRODUCT_ID, sku); // the purchased product
        extras.putString(EXTRA_PAYLOAD, payload);
        // save context.
        context = curActivity;
        // PurchaseFlowTask builds the flow parameters from skuDetailsCache, so fetchSkuDetails
        // must already have cached this SKU.
        new PurchaseFlowTask(callback, extras).execute(curActivity);
    }

    /**
     * Initiates a purchase with an already prepared request
     */
    public void purchaseItem(Activity curActivity, IABCallback callback, Bundle extras) {
        // extras must hold EXTRA_PRODUCT_ID. Unlike the other overload, this one leaves context
        // unchanged.
        new PurchaseFlowTask(callback, extras).execute(curActivity);
    }

    /**
     * The billing client takes its own screen's result, so none is left for this class.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Hands an owned purchase of the given product to GMPHelper, as a new purchase would be.
     */
    public void restoreItem(Activity curActivity, final String sku) {
        // The query type is chosen from the SKU itself, and each reported purchase is then
        // checked. Every owned purchase of this SKU reaches handlePurchase, while failure reports
        // and other SKUs are ignored.
        loadPurchases(curActivity, new IABCallback() {
            @Override
            public void onResult(Bundle response) {
                // A nonzero code, including a per-item ERROR_VERIFICATION_FAILED, is skipped, so
                // only purchases that passed the check are handed on.
                if (response.getInt(EXTRA_RESPONSE_CODE) != 0)
                    return;
                try {
                    // A JSONException from parsing drops only this one report; later items still
                    // arrive through further callbacks.
                    PurchaseData purchase = new PurchaseData(response.getString(EXTRA_PURCHASE_DATA),
                            response.getString(EXTRA_SIGNATURE));
                    if (sku.equals(purchase.getSku()))
                        GMPHelper.getInstance().handlePurchase(purchase);
                } catch (JSONException e) {
                }
            }
        }, GMPHelper.getInstance().isSubscription(sku) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
    }

    /**
     * Consumes or acknowledges the specified purchase.
     */
    public void consumePurchase(Activity curActivity, PurchaseInfo purchase, IABCallback callback) {
        // A purchase with a null or empty token is ignored, and the callback is not called.
        if (!TextUtils.isEmpty(purchase.getPurchaseToken())) {
            //create purchase request
            Bundle extras = new Bundle();
            extras.putString(EXTRA_PURCHASE_DATA, purchase.getOriginalJson());
            extras.putString(EXTRA_SIGNATURE, purchase.getSignature());
            new ConsumePurchaseTask(callback, extras).execute(curActivity);
        }
    }

    /**
     * Consumes again a purchase
     */
    public void consumePurchaseAgain(Activity curActivity, PurchaseInfo purchase, IABCallback callback) {
        // This takes the same path as consumePurchase. ConsumePurchaseTask decides again from the
        // stored purchase data whether to consume or acknowledge.
        consumePurchase(curActivity, purchase, callback);
    }

    /**
     * Reports the purchases returned by the billing flow to the pending callback
     */
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // One Bundle is reused for every purchase in the list. Keys put in by an earlier purchase,
        // such as its data and signature, stay in it when a later purchase only sets a failure
        // code.
        Bundle response = new Bundle();
        // When disconnected, or when the list is null, the method skips to the ERROR_GENERIC
        // report at the end.
        if (connected && purchases != null) {
            // An OK result gives one callback per purchase, so an OK result with an empty list
            // gives none.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase purchase : purchases) {
                    // The outcome per purchase is 0 with data and signature,
                    // ERROR_VERIFICATION_FAILED when Security.vp returns null,
                    // ERROR_PENDING_PURCHASE, or ERROR_UNKNOWN_PURCHASE_STATE.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        String purchaseData = purchase.getOriginalJson();
                        String signature = purchase.getSignature();
                        if (Security.vp(purchaseData, signature) == null) {
                            response.putInt(EXTRA_RESPONSE_CODE, ERROR_VERIFICATION_FAILED);
                        } else {
                            // With no pending callback, nothing would receive the result, so the
                            // data is not copied into the Bundle.
                            if (pendingCallback == null) {
                                continue;
                            }
                            response.putInt(EXTRA_RESPONSE_CODE, 0);
                            response.putString(EXTRA_PURCHASE_DATA, purchaseData);
                            response.putString(EXTRA_SIGNATURE, signature);
                        }
                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        response.putInt(EXTRA_RESPONSE_CODE, ERROR_PENDING_PURCHASE);
                    } else {
                        response.putInt(EXTRA_RESPONSE_CODE, ERROR_UNKNOWN_PURCHASE_STATE);
                    }
                    if (pendingCallback != null) {
                        pendingCallback.onResult(response);
                    }
                }
            } else {
                // A non-OK result gives a single callback for the whole list. USER_CANCELED
                // becomes ERROR_USER_CANCELED, and every other library code passes through as it
                // is.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    response.putInt(EXTRA_RESPONSE_CODE, ERROR_USER_CANCELED);
                } else {
                    response.putInt(EXTRA_RESPONSE_CODE, result.getResponseCode());
                }
                if (pendingCallback != null) {
                    pendingCallback.onResult(response);
                }
            }
            return;
        }
        response.putInt(EXTRA_RESPONSE_CODE, ERROR_GENERIC);
        if (pendingCallback != null) {
            pendingCallback.onResult(response);
        }
    }
    //////////////////////////////////////////////////////////////////////
    // In-App Purchase methods - END
    //////////////////////////////////////////////////////////////////////


    class PurchaseFlowTask extends IABAsyncTask {

        IABCallback callback = null;

        public PurchaseFlowTask(IABCallback callback) {
            super();
            this.callback = callback;
        }

        public PurchaseFlowTask(IABCallback callback, Bundle extras) {
            super(extras);
            this.callback = callback;
        }

        @Override
        protected synchronized Integer doInBackground(Bundle extras) {

            // The SKU is read before extras is cleared below.
            String prodKey = extras.getString(EXTRA_PRODUCT_ID);
            // the payload is read but not passed to the billing flow
            extras.getString(EXTRA_PAYLOAD);

            if (connected) {
                // execute made this run's Bundle the task's extras, so clearing it clears
                // this.extras too. The launch-failure path then reuses it as the response.
                extras.clear();
                // the SKU details come from the cache filled by fetchSkuDetails
                BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder();
                // The value is null when fetchSkuDetails has not cached this SKU.
                SkuDetails productDetails = skuDetailsCache.get(prodKey);
                GMPHelper.getInstance().isSubscription(prodKey);

                BillingFlowParams params = paramsBuilder.setSkuDetails(productDetails).build();

                // The flow is launched on the game activity from GL2JNIActivity, not on the
                // activity passed to purchaseItem.
                Activity gameActivity = GL2JNIActivity.getActivityContext();
                BillingResult response = billingClient.launchBillingFlow(gameActivity, params);

                // A launch failure is reported at once with the library's code. On OK, the outcome
                // comes later through onPurchasesUpdated.
                if (response.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    extras.putInt(EXTRA_RESPONSE_CODE, response.getResponseCode());
                    if (callback != null) {
                        callback.onResult(extras);
                    }
                    return 0;
                }

                // Because this is set only after a successful launch, a failed launch leaves the
                // earlier callback in place.
                pendingCallback = callback;

            } else {
                // The retry count is kept in the task's extras under a key from
                // InAppBilling.lookupString and defaults to 0.
                int retries = extras.getInt(InAppBilling.lookupString(0, 131), 0);
                if (retries < maxRetries) {
                    // sleep 5 seconds
                    GMPUtils instance = GMPUtils.getInstance();
                    try {
                        Thread.sleep(5000);
                    } catch (Exception ex) {
                    }

                    // retry
                    this.extras.putInt(InAppBilling.lookupString(0, 131), (retries + 1));
                    // The count is written to this.extras, which execute copies into the next run,
                    // so it survives the reconnect. startConnection runs this task again after the
                    // setup attempt, whatever its result.
                    instance.startConnection(null, this);

                } else {
                    // Out of retries: a callback gets ERROR_GENERIC. Without one, a report is
                    // built from InAppBilling's static pending SKU, state and signature fields and
                    // passed by reflection to a static method named through
                    // InAppBilling.lookupString. Any exception from that call is swallowed.
                    Bundle response = new Bundle();
                    if (callback != null) {
                        //report result
                        response.putInt(EXTRA_RESPONSE_CODE, ERROR_GENERIC);
                        callback.onResult(response);
                    } else {
                        response.putInt(InAppBilling.lookupString(0, 14), 2);
                        byte[] emptyArray = new byte[0];
                        response.putByteArray(InAppBilling.lookupString(0, 19), InAppBilling.pendingSku != null ?
                                InAppBilling.pendingSku.getBytes() : emptyArray);
                        response.putByteArray(InAppBilling.lookupString(0, 29), InAppBilling.pendingSku != null ?
                                InAppBilling.pendingSku.getBytes() : emptyArray);
                        response.putByteArray(InAppBilling.lookupString(0, 36), InAppBilling.purchaseState != null ?
                                InAppBilling.purchaseState.getBytes() : emptyArray);
                        response.putByteArray(InAppBilling.lookupString(0, 30), InAppBilling.signature != null ?
                                InAppBilling.signature.getBytes() : emptyArray);

                        String errorMessage = getErrorMessage(ERROR_GENERIC);
                        extras.putByteArray(InAppBilling.lookupString(0, 72), errorMessage != null ?
                                errorMessage.getBytes() : null);
                        extras.putInt(InAppBilling.lookupString(0, 71), ERROR_GENERIC);

                        response.putInt(InAppBilling.lookupString(0, 16), 1);
                        response.putInt(InAppBilling.lookupString(0, 15), -3);
                        try {
                            Class<?> aClass = Class.forName(InAppBilling.lookupString(5, 152));
                            java.lang.reflect.Method m = aClass.getMethod(InAppBilling.lookupString(0, 166), Bundle.class);
                            m.invoke(null, response);
                        } catch (Exception invoking) {
                        }
                    }
                }
                return 0;
            }

            return 0;
        }
    }


    /**
     * Consumes SKUs that GMPHelper marks as consumable, acknowledges other purchases not yet
     * acknowledged, and does nothing for acknowledged non-consumables. The callback is called only
     * when the purchase data cannot be parsed; consume and acknowledge results are not passed to
     * it.
     */
    class ConsumePurchaseTask extends IABAsyncTask {

        IABCallback callback = null;

        public ConsumePurchaseTask(IABCallback callback) {
            super();
            this.callback = callback;
        }

        public ConsumePurchaseTask(IABCallback callback, Bundle extras) {
            super(extras);
            this.callback = callback;
        }

        @Override
        protected synchronized Integer doInBackground(final Bundle extras) {
            // Without a connection, this task retries like PurchaseFlowTask, but after the last
            // retry it ends with no callback.
            if (!connected) {
                int retries = extras.getInt(InAppBilling.lookupString(0, 131), 0);
                if (retries < maxRetries) {
                    // sleep 5 seconds
                    GMPUtils instance = GMPUtils.getInstance();
                    try {
                        Thread.sleep(5000);
                    } catch (Exception ex) {
                    }

                    // retry
                    this.extras.putInt(InAppBilling.lookupString(0, 131), (retries + 1));
                    instance.startConnection(null, this);
                }
                return 0;
            }

            final String purchaseData = extras.getString(EXTRA_PURCHASE_DATA);
            final String signature = extras.getString(EXTRA_SIGNATURE);

            // PurchaseInfo is rebuilt from the stored JSON and signature, so the SKU, token and
            // acknowledged flag come from that data.
            PurchaseInfo purchase = null;
            try {
                purchase = new PurchaseInfo(purchaseData, signature);
            } catch (Exception ex) {

                extras.clear();
                extras.putInt(EXTRA_RESPONSE_CODE, ERROR_GENERIC);

                if (callback != null) {
                    callback.onResult(extras);
                }
                return 0;
            }

            String sku = purchase.getSku();


            // A consumable also needs a nonempty token. A consumable without one falls through to
            // the acknowledge branch if it is not yet acknowledged.
            if ((GMPHelper.getInstance().isConsumable(sku) || GMPHelper.getInstance().isConsumableSubscription(sku))
                    && !TextUtils.isEmpty(purchase.getPurchaseToken())) {
                // consumable items with a purchase token are consumed
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                // The listener runs after doInBackground has returned, so it keeps this task to
                // run it again.
                final ConsumePurchaseTask retryTask = this;

                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult result, String outToken) {
                        // A failed consume is retried only if the connection has been lost by
                        // then, up to maxRetries. A failure while still connected ends with no
                        // further action.
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            if (!connected) {
                                // extras is the Bundle of the run that made the call, which is
                                // also retryTask.extras, so the count read here matches the one
                                // written below.
                                int retries = extras.getInt(InAppBilling.lookupString(0, 131), 0);
                                if (retries < maxRetries) {
                                    // sleep 5 seconds
                                    GMPUtils instance = GMPUtils.getInstance();
                                    try {
                                        Thread.sleep(5000);
                                    } catch (Exception ex) {
                                    }

                                    // retry
                                    retryTask.extras.putInt(InAppBilling.lookupString(0, 131), (retries + 1));
                                    instance.startConnection(null, retryTask);
                                }
                            }
                        }
                    }
                });


            } else if (!purchase.isAcknowledged()) {
                // everything else only needs to be acknowledged once
                final ConsumePurchaseTask retryTask = this;
                // An acknowledge failure follows the same rule as a consume failure: it is retried
                // only when disconnected, using the same count.
                AcknowledgePurchaseParams acknParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(acknParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult result) {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            if (!connected) {
                                int retries = extras.getInt(InAppBilling.lookupString(0, 131), 0);
                                if (retries < maxRetries) {
                                    // sleep 5 seconds
                                    GMPUtils instance = GMPUtils.getInstance();
                                    try {
                                        Thread.sleep(5000);
                                    } catch (Exception ex) {
                                    }

                                    // retry
                                    retryTask.extras.putInt(InAppBilling.lookupString(0, 131), (retries + 1));
                                    instance.startConnection(null, retryTask);
                                }
                            }
                        }
                    }
                });
            }

            return 0;
        }
    }

    /**
     * Reports purchase history for one SKU type, one callback per record, in the same format as
     * LoadPurchasesTask.
     */
    class QueryPurchasesTask extends IABAsyncTask {
        IABCallback callback = null;

        public QueryPurchasesTask(IABCallback callback) {
            super();
            this.callback = callback;
        }

        public QueryPurchasesTask(IABCallback callback, Bundle extras) {
            super(extras);
            this.callback = callback;
        }

        @Override
        protected synchronized Integer doInBackground(final Bundle extras) {
            // This task keeps no retry count. It sleeps and reconnects again and again until a
            // connection is made.
            if (!connected) {
                GMPUtils instance = GMPUtils.getInstance();
                // sleep for 5 sec
                // put back the query request in the queue
                try {
                    Thread.sleep(5000);
                } catch (Exception ex) {
                }

                instance.startConnection(null, this);
                return 0;

            }

            String itemType = extras.getString(EXTRA_ITEM_TYPE);
            // Clearing after the type is read leaves only response keys in the Bundle the
            // callbacks receive.
            extras.clear();
            //query the purchase history for the given item type

            billingClient.queryPurchaseHistoryAsync(itemType, new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> purchases) {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
                        // Handle any other error codes.
                        extras.putInt(EXTRA_RESPONSE_CODE, ERROR_VERIFICATION_FAILED);
                        if (callback != null)
                            callback.onResult(extras);
                        return;
                    }

                    int items = purchases.size();
                    int itemIndex = 0;

                    // The same Bundle is sent for every record and changed between calls, so a
                    // callback must copy any values it keeps. A failure report sent after a
                    // success still carries the previous record's data, index and count.
                    for (PurchaseHistoryRecord item : purchases) {
                        //check signature
                        String purchaseData = item.getOriginalJson();
                        String signature = item.getSignature();
                        if (Security.vp(purchaseData, signature) == null) {
                            //signature check failed: report it and go on with the next item
                            extras.putInt(EXTRA_RESPONSE_CODE, ERROR_VERIFICATION_FAILED);
                            if (callback != null)
                                callback.onResult(extras);

                            continue;
                        }

                        extras.putInt(EXTRA_RESPONSE_CODE, 0);

                        extras.putString(EXTRA_PURCHASE_DATA, purchaseData);
                        extras.putString(EXTRA_SIGNATURE, signature);


                        extras.putInt(EXTRA_ITEM_INDEX, ++itemIndex);// the index of the current item
                        extras.putInt(EXTRA_ITEM_COUNT, items);// the total count of items

                        //and report result
                        if (callback != null)
                            callback.onResult(extras);
                    }
                }
            });

            return 0;
        }
    }


    /**
     * Reports the owned purchases of one type, one callback per purchase, using the blocking
     * queryPurchases call on the worker thread.
     */
    class LoadPurchasesTask extends IABAsyncTask {

        IABCallback callback = null;

        public LoadPurchasesTask(IABCallback callback) {
            super();
            this.callback = callback;
        }

        public LoadPurchasesTask(IABCallback callback, Bundle extras) {
            super(extras);
            this.callback = callback;
        }

        @Override
        protected synchronized Integer doInBackground(Bundle extras) {

            // As in QueryPurchasesTask, there is no retry limit; the task sleeps 5 s and
            // reconnects until the connection succeeds.
            if (!connected) {
                GMPUtils instance = GMPUtils.getInstance();
                // sleep for 5 sec
                // put back the query request in the queue
                try {
                    Thread.sleep(5000);
                } catch (Exception ex) {
                }

                instance.startConnection(null, this);
                return 0;

            }


            String itemType = extras.getString(EXTRA_ITEM_TYPE);
            extras.clear();
            //retrieve purchases we already have user ownership from

            Purchase.PurchasesResult purchaseResult = billingClient.queryPurchases(itemType);

            // Any non-OK result is reported once as ERROR_VERIFICATION_FAILED, with no item keys.
            if (purchaseResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                // Handle any other error codes.
                extras.putInt(EXTRA_RESPONSE_CODE, ERROR_VERIFICATION_FAILED);
                if (callback != null) {
                    callback.onResult(extras);
                }
                return 0;

            }

            // An OK result with no purchases gives no callback at all.
            int items = purchaseResult.getPurchasesList().size();
            int itemIndex = 0;

            for (Purchase item : purchaseResult.getPurchasesList()) {
                //check signature
                String purchaseData = item.getOriginalJson();
                String signature = item.getSignature();
                // When Security.vp returns null, this purchase is reported as
                // ERROR_VERIFICATION_FAILED, and the index is not advanced.
                if (Security.vp(purchaseData, signature) == null) {
                    //signature check failed: report it and go on with the next item
                    extras.putInt(EXTRA_RESPONSE_CODE, ERROR_VERIFICATION_FAILED);
                    if (callback != null) {
                        callback.onResult(extras);
                    }

                    continue;
                }

                extras.putInt(EXTRA_RESPONSE_CODE, 0);

                extras.putString(EXTRA_PURCHASE_DATA, purchaseData);
                extras.putString(EXTRA_SIGNATURE, signature);

                extras.putInt(EXTRA_ITEM_INDEX, ++itemIndex);// the index of the current item
                extras.putInt(EXTRA_ITEM_COUNT, items);// the total count of items

                //and report result
                if (callback != null) {
                    callback.onResult(extras);
                }
            }

            return 0;
        }
    }

    /**
     * Starts the billing connection, reports the setup result, then runs a chained task if one was
     * given.
     */
    class StartConnectionTask extends IABAsyncTask {
        IABCallback callback = null;
        IABAsyncTask nextTask = null;

        public StartConnectionTask(IABCallback callback, Bundle extras) {
            super(extras);
            this.callback = callback;
        }

        public StartConnectionTask(IABCallback callback, Bundle extras, IABAsyncTask task) {
            super(extras);
            this.callback = callback;
            this.nextTask = task;
        }

        @Override
        protected synchronized Integer doInBackground(final Bundle extras) {
            // The Bundle is cleared first so the callback sees only the response code.
            extras.clear();

            // When already connected, the callback gets an empty Bundle, so
            // getInt(EXTRA_RESPONSE_CODE) reads the default 0, the same as success.
            if (connected) {
                //already connected: report an empty result
                if (callback != null) {
                    callback.onResult(extras);
                }
                if (nextTask != null) {
                    nextTask.execute(context);
                }

                return 0;
            }

            // Each call registers a new listener. The setup result arrives asynchronously after
            // doInBackground has returned.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    // Try to restart the connection on the next request to
                    // Google Play by calling the startConnection() method.
                    connected = false;
                    // The disconnect is also recorded in InAppBilling.purchaseStatus; clearing
                    // connected makes later tasks reconnect first.
                    InAppBilling.purchaseStatus = 2;
                }

                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    // Both branches store the library's code, but only OK sets connected.
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        extras.putInt(EXTRA_RESPONSE_CODE, result.getResponseCode());
                    } else {
                        extras.putInt(EXTRA_RESPONSE_CODE, result.getResponseCode());
                        connected = true;
                        billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode(); // check for subs support
                    }

                    if (callback != null)
                        callback.onResult(extras);

                    // nextTask runs on success and failure alike. A waiting task checks connected
                    // again and, if setup failed, counts another retry where it keeps a limit.
                    if (nextTask != null)
                        nextTask.execute(context);
                }
            });

            return 0;
        }
    }

    /**
     * Queries details for one SKU type, stores them in skuDetailsCache, and reports the whole
     * cache as JSON. When chained, it starts nextTask before reporting, or instead of reporting
     * when it has no callback.
     */
    class SkuDetailsTask extends IABAsyncTask {
        public SkuDetailsTask(IABCallback callback, Bundle extras) {
            super(extras);
            this.callback = callback;
        }

        public SkuDetailsTask(IABCallback callback, Bundle extras, IABAsyncTask task) {
            super(extras);
            this.callback = callback;
            this.nextTask = task;
        }

        IABCallback callback = null;
        IABAsyncTask nextTask = null;

        @Override
        protected synchronized Integer doInBackground(Bundle param) {

            //first check connection
            if (!connected) {
                // When retries run out, the callback gets ERROR_GENERIC. Without a callback,
                // nextTask still runs, so a chained subscription query is not lost.
                int retries = param.getInt(InAppBilling.lookupString(0, 131), 0);
                if (retries < maxRetries) {
                    // sleep 5 seconds
                    GMPUtils instance = GMPUtils.getInstance();
                    try {
                        Thread.sleep(5000);
                    } catch (Exception ex) {
                    }

                    // retry
                    extras.putInt(InAppBilling.lookupString(0, 131), (retries + 1));
                    instance.startConnection(null, this);
                } else {
                    //alert the java side that there was an error
                    param.clear();
                    param.putInt(EXTRA_RESPONSE_CODE, ERROR_GENERIC);
                    if (callback != null)
                        callback.onResult(param);
                    else if (nextTask != null)
                        nextTask.execute(context);
                }
                return 0;
            }

            ArrayList<String> skusList = param.getStringArrayList(EXTRA_SKU_LIST);
            String skuType = param.getString(EXTRA_ITEM_TYPE);
            // A null or empty list is answered with ERROR_GENERIC, or handed on to nextTask when
            // there is no callback.
            if ((skusList != null) && (skusList.size() != 0)) {
                SkuDetailsParams.Builder skuParams = SkuDetailsParams.newBuilder();
                skuParams.setSkusList(skusList).setType(skuType);
                billingClient.querySkuDetailsAsync(skuParams.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                        // On error, control goes to the callback or to nextTask, never both.
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            // Handle the error.
                            param.clear();
                            param.putInt(EXTRA_RESPONSE_CODE, result.getResponseCode());
                            if (callback != null) {
                                callback.onResult(param);
                            } else {
                                if (nextTask != null)
                                    nextTask.execute(context);
                            }
                            return;
                        }
                        // cache the details, the purchase flow reads them from here
                        for (SkuDetails details : skuDetailsList) {
                            skuDetailsCache.put(details.getSku(), details);
                        }

                        // Process the result.
                        if (nextTask != null)
                            nextTask.execute(context);

                        // In the combined fetch, the in-app task has no callback and stops here,
                        // after starting the subscription task.
                        if (callback == null)
                            return;

                        param.clear();
                        // The whole cache is read, so the result lists every SKU fetched since the
                        // process started, not only this request's SKUs.
                        Collection<SkuDetails> totalList = skuDetailsCache.values();
                        Iterator<SkuDetails> itr = totalList.iterator();
                        try {
                            JSONObject jsObj = new JSONObject();
                            while (itr.hasNext()) {
                                SkuDetails details = itr.next();
                                JSONObject detailsJsonObj = new JSONObject(details.getOriginalJson());
                                // accumulate stores the first value as is and turns the entry into
                                // an array from the second value on. One cached SKU therefore
                                // gives a single object under the key, while two give an array of
                                // two objects.
                                jsObj.accumulate(InAppBilling.lookupString(0, 33), detailsJsonObj);
                            }

                            // The serialized object is stored at the top level of the response
                            // under the same lookupString(0, 33) key used inside it.
                            param.putString(InAppBilling.lookupString(0, 33), jsObj.toString());
                            param.putInt(EXTRA_RESPONSE_CODE, BillingClient.BillingResponseCode.OK);

                        } catch (Exception ex) {
                            param.clear();
                            // Any exception while building the JSON replaces the output with
                            // ERROR_GENERIC. The cache keeps the details already stored.
                            param.putInt(EXTRA_RESPONSE_CODE, ERROR_GENERIC);
                        }
                        //return the result
                        callback.onResult(param);

                    }
                });
            } else {
                //alert the java side that there was an error
                param.clear();
                param.putInt(EXTRA_RESPONSE_CODE, ERROR_GENERIC);
                if (callback != null)
                    callback.onResult(param);
                else if (nextTask != null)
                    nextTask.execute(context);
            }

            return 0;
        }
    }
}
