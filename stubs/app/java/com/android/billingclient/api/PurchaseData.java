// Part of the Play Billing Library stand-in: what Purchase and PurchaseHistoryRecord both read from
// the store's JSON for a purchase.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

abstract class PurchaseData {
    private final JSONObject mParsedJson;

    PurchaseData(String jsonPurchaseInfo) throws JSONException {
        mParsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        if (mParsedJson.has("productId")) {
            skus.add(mParsedJson.optString("productId"));
        }
        return skus;
    }

    public String getPurchaseToken() {
        return mParsedJson.optString("purchaseToken");
    }
}
