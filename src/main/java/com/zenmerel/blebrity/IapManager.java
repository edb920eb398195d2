/*
 * Wraps one BillingClient shared by the whole process. connect() builds the client lazily, queues
 * callers while a single startConnection is in flight, and tells all of them the setup result
 * together. Product and history queries fail at once while no client exists, so connect must come
 * first. startIap chains a product lookup into launchBillingFlow; its failures, like every
 * purchase update, go to the one IapFlowListener field, which each set call overwrites. disconnect
 * drops both the client and the queue, so the next connect starts over.
 */
package com.zenmerel.blebrity;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Process-wide access to the Play billing client. Every listener is called on the main thread.
 * Purchase flows report to the IapFlowListener set last.
 */
public enum IapManager {
    /**
     * The single instance; the fields below are state shared by every caller.
     */
    INSTANCE;

    /**
     * Null until the first connect and again after disconnect; the query methods test it to fail
     * fast.
     */
    private BillingClient billingClient;
    private IapFlowListener iapFlowListener;
    // Callers waiting for the connection being set up
    private final List<ConnectSuccessListener> pendingConnectListeners = new ArrayList<>();

    /**
     * The client calls this for every purchase update, not only those started by startIap; with no
     * flow listener set, the update is dropped.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (iapFlowListener == null) return;

            int responseCode = billingResult.getResponseCode();
            // OK with a null purchase list is treated as a failure, and so is every code other
            // than USER_CANCELED.
            if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                iapFlowListener.onSuccess(purchases);
            } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                iapFlowListener.onCanceled();
            } else {
                iapFlowListener.onFailed();
            }
        }
    };

    public interface ConnectSuccessListener {
        void onSuccess();
        void onFailed();
        void onDisconnect();
    }

    public interface IapFlowListener {
        void onSuccess(List<Purchase> purchases);
        void onCanceled();
        void onFailed();
    }

    public interface GetProductListener {
        void onSuccess(List<SkuDetails> skuDetailsList);
        void onFailed();
    }

    public interface GetPurchaseHistory {
        void onSuccess(List<PurchaseHistoryRecord> purchaseHistoryRecordList);
        void onFailed();
    }

    /**
     * Connects once; callers after that are told at once.
     */
    public void connect(final ConnectSuccessListener listener) {
        // Built once and reused by later connects until disconnect sets it back to null.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(MainApplication.getContext())
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();
        }
        // A ready client answers at once, without queuing.
        if (billingClient.isReady()) {
            listener.onSuccess();
            return;
        }

        pendingConnectListeners.add(listener);
        // Only the first queued caller starts a connection. For example, three calls before setup
        // finishes cause one startConnection and three callbacks when it ends.
        if (pendingConnectListeners.size() > 1) return;

        // Captured so that a setup result from a client that disconnect dropped or replaced can be
        // recognised.
        final BillingClient client = billingClient;
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A stale result is ignored, and no queued listener hears of it.
                if (client != billingClient) return;

                boolean isConnected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                // Copying, then clearing, lets a listener that calls connect again from its
                // callback join a fresh queue and start a new attempt, instead of changing the
                // list being iterated.
                List<ConnectSuccessListener> listeners = new ArrayList<>(pendingConnectListeners);
                pendingConnectListeners.clear();
                for (ConnectSuccessListener connectSuccessListener : listeners) {
                    if (isConnected) {
                        connectSuccessListener.onSuccess();
                    } else {
                        connectSuccessListener.onFailed();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the listener whose call started this connection hears of a disconnect;
                // callers that were only queued do not.
                listener.onDisconnect();
            }
        });
    }

    /**
     * Ends the connection; the next connect() sets up a new client.
     */
    public void disconnect() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
        // Queued listeners are dropped without any callback.
        pendingConnectListeners.clear();
    }

    public void setIapFlowListener(IapFlowListener listener) {
        // Replaces any earlier listener; null silences purchase results.
        iapFlowListener = listener;
    }

    /**
     * Looks up the product, then launches its purchase flow.
     */
    public void startIap(final Activity activity, boolean isSubscription, String productId) {
        // Asks for a single product id; only the first details entry returned is used.
        getSkuDetails(Collections.singletonList(productId), isSubscription, new GetProductListener() {
            @Override
            public void onSuccess(List<SkuDetails> skuDetailsList) {
                BillingResult billingResult = null;
                // An unknown id, which gives an empty list, or a client disconnected in the
                // meantime leaves billingResult null, and the check below turns that into a
                // failure.
                if (!skuDetailsList.isEmpty() && billingClient != null) {
                    BillingFlowParams params = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetailsList.get(0))
                            .build();
                    billingResult = billingClient.launchBillingFlow(activity, params);
                }
                // A successful launch reports nothing here; the outcome arrives later through
                // purchasesUpdatedListener.
                if (billingResult == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    onFailed();
                }
            }

            @Override
            public void onFailed() {
                if (iapFlowListener != null) {
                    iapFlowListener.onFailed();
                }
            }
        });
    }

    public void getSkuDetails(List<String> productIds, boolean isSubscription, final GetProductListener listener) {
        // No client means connect was never called or disconnect has run; the failure is reported
        // synchronously.
        if (billingClient == null) {
            listener.onFailed();
            return;
        }

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(productIds)
                .setType(isSubscription ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // A null list on OK becomes an empty one, so callers never receive null.
                    listener.onSuccess(skuDetailsList != null ? skuDetailsList : new ArrayList<SkuDetails>());
                } else {
                    listener.onFailed();
                }
            }
        });
    }

    public void getPurchaseHistory(boolean isSubscription, final GetPurchaseHistory listener) {
        if (billingClient == null) {
            listener.onFailed();
            return;
        }

        // The isSubscription flag picks SUBS or INAPP history, in the same way getSkuDetails picks
        // the type of details.
        billingClient.queryPurchaseHistoryAsync(isSubscription ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    listener.onSuccess(purchaseHistoryRecordList != null ? purchaseHistoryRecordList : new ArrayList<PurchaseHistoryRecord>());
                } else {
                    listener.onFailed();
                }
            }
        });
    }
}
