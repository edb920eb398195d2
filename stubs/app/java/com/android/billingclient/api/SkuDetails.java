// Stand-in for the Play Billing Library's SkuDetails (the library is not served here).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store product's details, read from the store's JSON for it.
 */
public class SkuDetails {
    private final JSONObject mParsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mParsedJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return mParsedJson.optString("productId");
    }

    /**
     * BillingClient.SkuType.INAPP or SUBS.
     */
    public String getType() {
        return mParsedJson.optString("type");
    }

    /**
     * Formatted with the currency, e.g. "$0.99".
     */
    public String getPrice() {
        return mParsedJson.optString("price");
    }

    /**
     * The price in millionths of the currency unit: 990000 is 0.99.
     */
    public long getPriceAmountMicros() {
        return mParsedJson.optLong("price_amount_micros");
    }
}
