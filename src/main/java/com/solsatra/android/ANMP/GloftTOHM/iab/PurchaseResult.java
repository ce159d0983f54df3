/*
 * Immutable response code and message from a purchase flow. Any code other than OK is a failure,
 * so already-owned counts both as owned and as a failure.
 */
package com.solsatra.android.ANMP.GloftTOHM.iab;

import com.android.billingclient.api.BillingClient;

/**
 * A purchase flow's response code and message.
 */
public class PurchaseResult {
    public final int response;
    public final String message;

    public PurchaseResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isAlreadyOwned() {
        return response == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
    }

    public boolean isFailure() {
        return response != BillingClient.BillingResponseCode.OK;
    }
}
