// Stand-in for the Play Billing Library's Purchase (the library is not served here).
package com.android.billingclient.api;

import org.json.JSONException;

/**
 * A purchase made in a purchase flow, read from the store's JSON for it.
 */
public class Purchase extends PurchaseData {
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        super(jsonPurchaseInfo);
    }
}
