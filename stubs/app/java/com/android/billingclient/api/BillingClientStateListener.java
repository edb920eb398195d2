// Stand-in for the Play Billing Library's BillingClientStateListener (the library is not served here).
package com.android.billingclient.api;

/**
 * Told when the connection to the store is set up, and when an established one is lost.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
