// Stand-in for the Play Billing Library's PurchaseHistoryRecord (the library is not served here).
package com.android.billingclient.api;

import org.json.JSONException;

/**
 * The latest purchase of a product by the user, read from the store's JSON for it.
 */
public class PurchaseHistoryRecord extends PurchaseData {
    public PurchaseHistoryRecord(String jsonPurchaseInfo, String signature) throws JSONException {
        super(jsonPurchaseInfo);
    }
}
