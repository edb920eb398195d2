// Stand-in for the Play Billing Library's BillingResult (the library is not served here).
package com.android.billingclient.api;

/**
 * The outcome of a billing call: one of BillingClient.BillingResponseCode.
 */
public final class BillingResult {
    private final int mResponseCode;

    BillingResult(int responseCode) {
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
