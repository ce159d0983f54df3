/*
 * Runs a single in-app purchase as a short-lived activity. onCreate reads the item id and request
 * type from the launching intent, and onResume starts the purchase once through GMPUtils. The
 * IABCallback then handles the result bundle in one of three ways. An already owned item is
 * restored. A failure is rewritten into a result bundle and posted to a handler class resolved by
 * reflection. A purchase is wrapped in PurchaseData and passed on. The callback then closes the
 * activity. The utils and stringVault fields are set in onCreate, and startPurchase and
 * onActivityResult rely on them.
 */
package com.solsatra.android.ANMP.GloftTOHM.iab;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.solsatra.android.ANMP.GloftTOHM.GL2JNIActivity;
import com.solsatra.android.ANMP.GloftTOHM.iab.common.Base64;
import com.solsatra.android.ANMP.GloftTOHM.iab.common.StringVault;

import java.lang.reflect.Method;

import org.json.JSONException;

public class GMPActivity extends Activity {
    static final int requestCode = 1357;
    GMPUtils utils;
    private static StringVault stringVault = null;
    private static String defaultText = "";
    /**
     * Guards startPurchase so it runs only on the first resume. Returning from the billing screen
     * resumes this activity again and must not start a second purchase.
     */
    private boolean actionStarted = false;
    private boolean initialized = false;
    /**
     * Stays -1 until onCreate reads it from the intent. Only the value 1 starts a purchase.
     */
    private int requestType = -1;
    private String productId = null;

    /**
     * Receives the billing result. The response code and message decide the branch, and the same
     * bundle is reused as the outgoing result where one is posted.
     */
    IABCallback callback = new IABCallback() {
        @Override
        public void onResult(Bundle response) {
            PurchaseResult pResult = new PurchaseResult(
                    response.getInt(GMPUtils.EXTRA_RESPONSE_CODE), response.getString(GMPUtils.EXTRA_RESPONSE_MESSAGE));
            String json = response.getString(GMPUtils.EXTRA_PURCHASE_DATA);
            String signature = response.getString(GMPUtils.EXTRA_SIGNATURE);

            // The owned item is not bought again. The pending InAppBilling.itemId becomes the
            // helper's current item, and that item is restored.
            if (pResult.isAlreadyOwned()) {
                GMPUtils utils = GMPUtils.getInstance();
                GMPHelper.getInstance().setCurrentItem(InAppBilling.itemId);
                utils.restoreItem(GL2JNIActivity.getActivityContext(), GMPHelper.getInstance().currentItem);
            } else
                if (pResult.isFailure()) {
                    // Sets state 8 and ends the transaction, then clears the bundle and refills
                    // it. The stored item fields are added as byte arrays, with null for any field
                    // that is null, followed by the error message and the raw response code.
                    InAppBilling.getInstance().setState(8);
                    InAppBilling.getInstance().endTransaction();
                    response.clear();
                    response.putInt(InAppBilling.getString(0,34), 2);
                    String itemId = InAppBilling.itemId, itemData = InAppBilling.itemData, itemPrice = InAppBilling.itemPrice, itemSignature = InAppBilling.itemSignature;
                    response.putByteArray(InAppBilling.getString(0,39), itemId != null ? itemId.getBytes() : null);
                    response.putByteArray(InAppBilling.getString(0,40), itemData != null ? itemData.getBytes() : null);
                    response.putByteArray(InAppBilling.getString(0,47), itemPrice != null ? itemPrice.getBytes() : null);
                    response.putByteArray(InAppBilling.getString(0,41), itemSignature != null ? itemSignature.getBytes() : null);
                    GMPUtils utils = GMPUtils.getInstance();
                    String errorMessage = utils.getErrorMessage(pResult.response);
                    response.putByteArray(InAppBilling.getString(0,83), errorMessage != null ? errorMessage.getBytes() : null);
                    response.putInt(InAppBilling.getString(0,82), pResult.response);
                    response.putInt(InAppBilling.getString(0,36), 2);
                    response.putInt(InAppBilling.getString(0,35), -3);

                    // Hand the result bundle to the handler resolved by reflection
                    try {
                        Class<?> handlerClass = Class.forName(InAppBilling.getString(5,141));
                        Method post = handlerClass.getMethod(InAppBilling.getString(0,152), Bundle.class);
                        // The handler method is looked up by name and invoked statically with the
                        // bundle. Any lookup or invocation exception is caught, so execution still
                        // reaches finish().
                        response = (Bundle) post.invoke(null, response);
                    } catch (Exception nsOther) {}
                } else {
                    try {
                        // A JSONException from parsing the purchase data skips the rest of this
                        // branch. The activity still finishes.
                        PurchaseData pData = new PurchaseData(json, signature);
                        InAppBilling.getInstance().onPurchaseReceived();
                        // In billing mode 3 the purchase is not handed to GMPHelper. It is
                        // reported as error code 1008, and the value stored under key
                        // getString(0,36) is 0 here rather than 2.
                        if (InAppBilling.billingMode != 3)
                            GMPHelper.getInstance().handlePurchase(pData);
                        else {
                            InAppBilling.getInstance().setState(8);
                            InAppBilling.getInstance().endTransaction();
                            response.clear();
                            response.putInt(InAppBilling.getString(0,34), 2);
                            String itemId = InAppBilling.itemId, itemData = InAppBilling.itemData, itemPrice = InAppBilling.itemPrice, itemSignature = InAppBilling.itemSignature;
                            response.putByteArray(InAppBilling.getString(0,39), itemId != null ? itemId.getBytes() : null);
                            response.putByteArray(InAppBilling.getString(0,40), itemData != null ? itemData.getBytes() : null);
                            response.putByteArray(InAppBilling.getString(0,47), itemPrice != null ? itemPrice.getBytes() : null);
                            response.putByteArray(InAppBilling.getString(0,41), itemSignature != null ? itemSignature.getBytes() : null);
                            GMPUtils utils = GMPUtils.getInstance();
                            String errorMessage = utils.getErrorMessage(GMPUtils.ERROR_CODE_1008);
                            response.putByteArray(InAppBilling.getString(0,83), errorMessage != null ? errorMessage.getBytes() : null);
                            response.putInt(InAppBilling.getString(0,82), GMPUtils.ERROR_CODE_1008);
                            response.putInt(InAppBilling.getString(0,36), 0);
                            response.putInt(InAppBilling.getString(0,35), -3);

                            // Hand the result bundle to the handler resolved by reflection
                            try {
                                Class<?> handlerClass = Class.forName(InAppBilling.getString(5,141));
                                Method post = handlerClass.getMethod(InAppBilling.getString(0,152), Bundle.class);
                                response = (Bundle) post.invoke(null, response);
                            } catch (Exception nsOther) {}
                            // The purchase is consumed only after the result bundle has been
                            // posted.
                            utils.consumePurchase(GL2JNIActivity.getActivityContext(), pData, null);
                        }
                    } catch (JSONException jsException) {}
                }
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionStarted = false;
        Intent intent = getIntent();

        // Without a helper or intent extras there is nothing to buy, so the activity closes at
        // once and no fields are set.
        if (GMPHelper.getInstance() == null || intent.getExtras() == null)
            finish();
        else {
            Bundle args = intent.getExtras();
            productId = args.getString(GMPUtils.EXTRA_ITEM_ID);
            // Bundle.getInt yields 0 for a missing key, so an intent without a request type never
            // starts a purchase.
            requestType = args.getInt(GMPUtils.EXTRA_REQUEST_TYPE);
            utils = GMPUtils.getInstance();
            stringVault = GMPHelper.getInstance().getStringVault();
        }
    }

    /**
     * Builds the purchase request from the string vault. The item attribute and item property for
     * productId go into a PurchasePayload, whose string form is Base64-encoded as the developer
     * payload.
     */
    private void startPurchase() {
        String account = stringVault.getAccount(),
                itemAttribute = stringVault.getItemAttribute(productId, InAppBilling.getString(0,73)),
                itemProperty = stringVault.getItemProperty(productId, InAppBilling.getString(0,92));

        // TextUtils.isEmpty is true for both null and "". With no stored account, the product id
        // is sent in its place.
        account = TextUtils.isEmpty(account) ? productId : account;
        String payload = Base64.encode(new PurchasePayload(itemAttribute, itemProperty).toString().getBytes());

        utils.purchaseItem(this, account, callback, payload);
    }

    /**
     * GMPUtils gets the first chance at the result. Only results it reports as unhandled go to the
     * default Activity handling.
     */
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (!utils.handleActivityResult(requestCode, responseCode, intent))
            super.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Swallows the back key, and onBackPressed below is empty too. The user cannot dismiss the
     * activity while a purchase is in flight.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed () {}

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        runOnUiThread(new Runnable() {
            public void run() {
                // Checked and set inside the posted runnable. A later onResume sees true and does
                // nothing.
                if (!actionStarted) {
                    actionStarted = true;
                    if (requestType == 1) {
                        startPurchase();
                    }
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
