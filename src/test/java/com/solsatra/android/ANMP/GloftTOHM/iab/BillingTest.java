/*
 * Covers in-app billing against the BillingClient on the test classpath, whose clear,
 * addSkuDetails and addPurchase calls set what it reports. GMPUtils fetches product details, loads
 * purchases, and consumes or acknowledges them, while InAppBilling.buyItem starts GMPActivity.
 * Results come back as Bundles to an IABCallback. Before each test the client and GMPUtils' static
 * skuDetailsCache are cleared, the app is started, GMPUtils is awaited until connected, and two
 * in-app products and one subscription are registered. Bundle keys such as "a4" for the response
 * code are used as they stand, and some keys are taken from InAppBilling.lookupString.
 */
package com.solsatra.android.ANMP.GloftTOHM.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.solsatra.android.ANMP.GloftTOHM.GL2JNIActivity;
import com.solsatra.android.ANMP.GloftTOHM.TestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** In-app billing through GMPUtils and GMPActivity, as the start makes it ready. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String COINS = "coins_pack";
    private static final String FULL_GAME = "full_game";
    private static final String VIP = "vip_monthly";
    private GL2JNIActivity app;
    private GMPUtils utils;

    /** Keeps a copy of each result: GMPUtils reuses its bundles. */
    static class Results implements IABCallback {
        /**
         * Synchronized because onResult may run on a billing thread while the test thread reads
         * the list.
         */
        final List<Bundle> bundles = Collections.synchronizedList(new ArrayList<Bundle>());

        @Override
        public void onResult(Bundle response) {
            // A copy keeps this result intact if the same Bundle is filled again for a later one.
            bundles.add(new Bundle(response));
        }

        Bundle first() throws Exception {
            // Waits for the first result; any later ones stay in bundles for tests that count
            // them.
            TestSupport.waitFor(() -> !bundles.isEmpty());
            return bundles.get(0);
        }
    }

    @Before
    public void start() throws Exception {
        BillingClient.clear();
        // Cleared before the app starts, so details cached by an earlier test cannot answer this
        // test's fetch without a query.
        ReflectionHelpers.<Map<?, ?>>getStaticField(GMPUtils.class, "skuDetailsCache").clear();
        app = TestSupport.startApp().get();
        utils = GMPUtils.getInstance();
        // The billing connection completes asynchronously after start, and the fetch and buy calls
        // below need it.
        TestSupport.waitFor(() -> utils.isConnected());
        BillingClient.addSkuDetails(new SkuDetails("{\"productId\":\"coins_pack\",\"type\":\"inapp\",\"price\":\"$0.99\"}"));
        BillingClient.addSkuDetails(new SkuDetails("{\"productId\":\"full_game\",\"type\":\"inapp\",\"price\":\"$4.99\"}"));
        BillingClient.addSkuDetails(new SkuDetails("{\"productId\":\"vip_monthly\",\"type\":\"subs\",\"price\":\"$2.99\"}"));
    }

    private static String products(String... skus) throws Exception {
        // The request is one JSON object with the product ids in an array under the key
        // lookupString(0, 34). For example, products(COINS, VIP) puts ["coins_pack","vip_monthly"]
        // under that key.
        return new JSONObject().put(InAppBilling.lookupString(0, 34), new JSONArray(Arrays.asList(skus))).toString();
    }

    private String fetch(String... skus) throws Exception {
        Results results = new Results();
        utils.fetchSkuDetails(app, results, products(skus));
        Bundle result = results.first();
        // "a4" of 0 marks success, and the details come back as JSON text under the key
        // lookupString(0, 33).
        assertEquals(0, result.getInt("a4"));
        return result.getString(InAppBilling.lookupString(0, 33));
    }

    private static Purchase purchase(String sku, String token, boolean acknowledged) throws Exception {
        // The purchase JSON holds productId, purchaseToken and the acknowledged flag.
        return new Purchase(new JSONObject().put("productId", sku).put("purchaseToken", token)
                .put("acknowledged", acknowledged).toString(), "c2lnbmF0dXJl");
    }

    private List<Purchase> owned() {
        // Reads owned in-app purchases straight from the client, so tests can see consumption from
        // outside GMPUtils.
        return BillingClient.newBuilder(app).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
    }

    private GMPActivity buy(String sku) {
        // buyItem starts GMPActivity with the product in "a2" and 1 in "a3". Robolectric only
        // records that start, so the activity is built by hand from the intent.
        InAppBilling.getInstance().buyItem(sku);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(GMPActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(sku, intent.getStringExtra("a2"));
        assertEquals(1, intent.getIntExtra("a3", 0));
        return Robolectric.buildActivity(GMPActivity.class, intent).setup().get();
    }

    @Test
    public void aTaskMadeWithoutExtrasStillRuns() throws Exception {
        final List<Bundle> given = new ArrayList<>();
        new IABAsyncTask() {
            @Override
            protected Integer doInBackground(Bundle params) {
                given.add(params);
                return 0;
            }
        }.execute(app);
        TestSupport.waitFor(() -> !given.isEmpty());
        assertTrue(given.get(0).isEmpty());
    }

    @Test
    public void eachProductTypeIsQueriedAlone() throws Exception {
        // A list holding only in-app products queries only that type, so the registered
        // subscription does not appear.
        String inApp = fetch(COINS);
        assertTrue(inApp.contains(COINS));
        assertFalse(inApp.contains(VIP));

        // Emptying the cache between fetches makes the second result come from a new query, not
        // from details the first fetch cached.
        ReflectionHelpers.<Map<?, ?>>getStaticField(GMPUtils.class, "skuDetailsCache").clear();
        String subs = fetch(VIP);
        assertTrue(subs.contains(VIP));
        assertFalse(subs.contains(COINS));
    }

    @Test
    public void bothTypesGiveOneResultListingBoth() throws Exception {
        Results results = new Results();
        // Mixed types need two queries, but their results must arrive together in one callback.
        utils.fetchSkuDetails(app, results, products(COINS, VIP));
        Bundle result = results.first();
        String details = result.getString(InAppBilling.lookupString(0, 33));
        assertTrue(details.contains(COINS));
        assertTrue(details.contains(VIP));
        // The short pause gives a late second callback time to arrive, so exactly one counts as
        // proof that none came.
        Thread.sleep(200);
        assertEquals(1, results.bundles.size());
    }

    @Test
    public void noProductGivesAGenericError() throws Exception {
        Results results = new Results();
        utils.fetchSkuDetails(app, results, "");
        utils.fetchSkuDetails(app, results, "{\"other\":[\"coins_pack\"]}");
        // The sizes are checked right after the calls, so an empty request and JSON without the
        // products key both report ERROR_GENERIC synchronously.
        assertEquals(2, results.bundles.size());
        for (Bundle result : results.bundles)
            assertEquals(GMPUtils.ERROR_GENERIC, result.getInt("a4"));
    }

    @Test
    public void buyingEndsUnpaidAndTheScreenCloses() throws Exception {
        // Fetched first, so GMPUtils already has this product's details when buyItem runs.
        fetch(COINS);
        GMPActivity screen = buy(COINS);

        // With no purchase set up, the flow ends unpaid: the screen closes, pendingSku is cleared
        // to null, itemId keeps the product, and nothing becomes owned.
        TestSupport.waitFor(() -> screen.isFinishing());
        assertEquals(null, InAppBilling.pendingSku);
        assertEquals(COINS, InAppBilling.itemId);
        assertTrue(owned().isEmpty());
    }

    @Test
    public void buyingAnOwnedProductRestoresIt() throws Exception {
        // An acknowledged purchase of FULL_GAME already exists, so buying it ends with that
        // product as GMPHelper's currentItem and still exactly one purchase owned.
        BillingClient.addPurchase(BillingClient.SkuType.INAPP, purchase(FULL_GAME, "tok-full", true));
        fetch(FULL_GAME);
        GMPActivity screen = buy(FULL_GAME);

        TestSupport.waitFor(() -> screen.isFinishing());
        assertEquals(FULL_GAME, GMPHelper.getInstance().currentItem);
        assertEquals(1, owned().size());
    }

    @Test
    public void ownedPurchasesAndHistoryFailVerification() throws Exception {
        // Purchases made with this signature do not verify, so both loads report
        // ERROR_VERIFICATION_FAILED and leave "a7" out.
        BillingClient.addPurchase(BillingClient.SkuType.INAPP, purchase(COINS, "tok-coins", false));

        Results owned = new Results();
        utils.loadPurchases(app, owned);
        assertEquals(GMPUtils.ERROR_VERIFICATION_FAILED, owned.first().getInt("a4"));
        assertFalse(owned.first().containsKey("a7"));

        Results history = new Results();
        utils.loadPurchaseHistory(app, history);
        assertEquals(GMPUtils.ERROR_VERIFICATION_FAILED, history.first().getInt("a4"));
        assertFalse(history.first().containsKey("a7"));
    }

    @Test
    public void consumablesAreConsumedAndOthersAcknowledged() throws Exception {
        Purchase coins = purchase(COINS, "tok-coins", false);
        Purchase fullGame = purchase(FULL_GAME, "tok-full", false);
        BillingClient.addPurchase(BillingClient.SkuType.INAPP, coins);
        BillingClient.addPurchase(BillingClient.SkuType.INAPP, fullGame);

        // This PurchaseInfo has a productId but no purchase token, so after the pause both
        // purchases are still owned.
        utils.consumePurchase(app, new PurchaseInfo("{\"productId\":\"coins_pack\"}", "c2lnbmF0dXJl"), null);
        Thread.sleep(200);
        assertEquals(2, owned().size());

        // Of the two real purchases, COINS is consumed and removed, while FULL_GAME is
        // acknowledged and kept. The wait ends when one purchase remains and it reads as
        // acknowledged.
        utils.consumePurchase(app, new PurchaseInfo(coins.getOriginalJson(), coins.getSignature()), null);
        utils.consumePurchase(app, new PurchaseInfo(fullGame.getOriginalJson(), fullGame.getSignature()), null);
        TestSupport.waitFor(() -> owned().size() == 1
                && new PurchaseInfo(owned().get(0).getOriginalJson(), null).isAcknowledged());
        assertEquals(FULL_GAME, owned().get(0).getSku());
    }

    @Test
    public void purchaseResultTellsOwnedFromFailed() {
        // ITEM_ALREADY_OWNED counts as already owned. A user cancel is a failure but not already
        // owned, and OK is not a failure.
        assertTrue(new PurchaseResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, null).isAlreadyOwned());
        assertFalse(new PurchaseResult(GMPUtils.ERROR_USER_CANCELED, null).isAlreadyOwned());
        assertTrue(new PurchaseResult(GMPUtils.ERROR_USER_CANCELED, null).isFailure());
        assertFalse(new PurchaseResult(BillingClient.BillingResponseCode.OK, null).isFailure());
    }
}
