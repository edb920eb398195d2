// Stand-in for the Play Billing Library's BillingClient (the library is not served here). It plays a
// store that answers unpaid: the connection succeeds, product details come from the catalog
// billing-catalog.json (on the class path), the purchase history is empty and every purchase flow
// ends cancelled by the user. Like the real client's, every answer arrives on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

public class BillingClient {
    /**
     * Set by tests only: the next purchase flow ends paid, with one Purchase of the flow's product,
     * instead of cancelled by the user. Cleared when that flow is launched.
     */
    public static volatile boolean nextFlowPaid = false;

    private static final String CATALOG = "billing-catalog.json";

    private final Context mContext;
    private final PurchasesUpdatedListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mIsReady = false;

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mContext = context;
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        // Pending purchases never happen here: nothing to switch on
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * The Play Billing Library's build() also throws unless enablePendingPurchases() was
         * called; this stub checks only for a listener.
         */
        public BillingClient build() {
            if (mListener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener is required");
            }
            return new BillingClient(mContext, mListener);
        }
    }

    public boolean isReady() {
        return mIsReady;
    }

    /**
     * Always reports OK here, whereas the real client can report a setup failure; this stub also
     * never calls onBillingServiceDisconnected.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mIsReady = true;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        mIsReady = false;
    }

    /**
     * Answers the catalog's products of the asked type whose ids are asked for.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        int responseCode = BillingResponseCode.SERVICE_DISCONNECTED;
        List<SkuDetails> skuDetailsList = null;
        if (mIsReady) {
            try {
                JSONArray catalog = new JSONArray(readCatalog());
                skuDetailsList = new ArrayList<>();
                for (int i = 0; i < catalog.length(); i++) {
                    SkuDetails skuDetails = new SkuDetails(catalog.getJSONObject(i).toString());
                    if (skuDetails.getType().equals(params.getSkuType()) && params.getSkusList().contains(skuDetails.getSku())) {
                        skuDetailsList.add(skuDetails);
                    }
                }
                responseCode = BillingResponseCode.OK;
            } catch (IOException | JSONException e) {
                responseCode = BillingResponseCode.ERROR;
                skuDetailsList = null;
            }
        }

        final BillingResult billingResult = new BillingResult(responseCode);
        final List<SkuDetails> result = skuDetailsList;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(billingResult, result);
            }
        });
    }

    /**
     * Shows no store; the flow's outcome goes to the PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!mIsReady) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        final boolean isPaid = nextFlowPaid;
        nextFlowPaid = false;
        final String sku = params.mSkuDetails.getSku();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isPaid) {
                    mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                    return;
                }
                List<Purchase> purchases = new ArrayList<>();
                try {
                    JSONObject purchaseJson = new JSONObject()
                            .put("orderId", "GPA.STAND-IN-" + System.currentTimeMillis())
                            .put("packageName", mContext.getPackageName())
                            .put("productId", sku)
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0)
                            .put("purchaseToken", "stand-in-token-" + UUID.randomUUID())
                            .put("acknowledged", false);
                    purchases.add(new Purchase(purchaseJson.toString(), ""));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * Nothing was ever bought from this store: the history is empty.
     */
    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final BillingResult billingResult = new BillingResult(mIsReady ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        final List<PurchaseHistoryRecord> records = mIsReady ? new ArrayList<PurchaseHistoryRecord>() : null;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(billingResult, records);
            }
        });
    }

    private static String readCatalog() throws IOException {
        InputStream in = BillingClient.class.getClassLoader().getResourceAsStream(CATALOG);
        if (in == null) {
            throw new IOException(CATALOG + " is not on the class path");
        }
        try {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }
}
