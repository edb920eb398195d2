/*
 * Keeps one process-wide, paged list of categories fetched from the server, plus the purchase and
 * subscription bookkeeping around them. retrieve or retrieveCollections send a GET with the shared
 * page, page size and optional product-id filter, then merge the returned items into the shared
 * list by id and report through a completion callback; loadMore advances the page and calls
 * retrieve again until the server's last page is reached. verifySubscription checks a store token
 * with the receipt service, saves the expiry through updateProductSubscription and logs analytics
 * via logPurchase, while isUnlimitedPlaySubscribed reads those saved expiries back. All state
 * lives in the single shared instance, so callers share one page cursor and one loading flag.
 */
package com.zenmerel.blebrity.Models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.SkuDetails;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenmerel.blebrity.ApiService;
import com.zenmerel.blebrity.MainApplication;
import com.zenmerel.blebrity.R;
import com.orhanobut.logger.Logger;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Categories {

    /**
     * Created eagerly at class load; every static method reads and writes this one instance, so
     * there is no separate per-screen state.
     */
    private static Categories shared = new Categories();
    /**
     * Categories in the order received, with at most one entry per id as enforced by
     * add(Category); getAll hands out this same list, so changes made through it affect every
     * reader.
     */
    private ArrayList<Category> items;
    /**
     * 1-based page that retrieve requests next; only loadMore advances it and only removeAll
     * resets it to 1.
     */
    private int page;
    private int perPage;
    /**
     * Last page number from the most recent successful reply's pager, defaulting to 1; loadMore
     * stops once page has reached it.
     */
    private int lastPage;
    /**
     * True while a request from retrieve or retrieveCollections is outstanding; loadMore does
     * nothing while it is set.
     */
    private Boolean isLoading;
    /**
     * Counter stored and returned only through the getter and setter here; -1 is its starting
     * value.
     */
    private int promoCurrentReturnBackToSession;
    /**
     * Callback remembered from the last non-null completion passed to retrieve or
     * retrieveCollections; loadMore reuses it for later pages, and removeAll clears it.
     */
    private CategoriesCompletionInterface completion;
    /**
     * Product-id filter kept across calls: once set, later requests keep sending it until another
     * non-null list replaces it.
     */
    private ArrayList<String> appleProductIds;

    private Categories()
    {
        this.isLoading = false;
        this.items = new ArrayList<>();
        this.lastPage = 1;
        this.page = 1;
        this.perPage = 50;
        this.promoCurrentReturnBackToSession = -1;
    }

    public static Categories getInstance()
    {
        return shared;
    }

    /**
     * Linear scan by id, so adding is O(n), and a category whose id is already present is dropped
     * rather than replacing the stored one; e.g. items with ids [3, 7] plus a new id 7 stay [3,
     * 7].
     */
    private static void add(Category category)
    {
        boolean isNew = true;
        for (int i = 0; i < count(); i++) {
            if (shared.items.get(i).id == category.id) {
                isNew = false;
                break;
            }
        }
        if (isNew)
            shared.items.add(category);
    }

    /**
     * Entries that are not JSON objects are skipped after printing the exception, so one bad
     * element does not stop the rest of the page from being merged.
     */
    private static void add(JSONArray jsonArray)
    {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                add(new Category(jsonObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static int count()
    {
        return shared.items.size();
    }

    /**
     * Returns null instead of throwing for an index outside 0 to count() - 1, so callers must
     * check the result.
     */
    public static Category get(int index)
    {
        if (index < 0 || index >= count())
            return null;

        return shared.items.get(index);
    }

    public static ArrayList<Category> getAll()
    {
        return shared.items;
    }

    /**
     * With page 2 and lastPage 3, this moves to page 3 and requests it; with page 3 and lastPage 3
     * it reports onNoResults to the passed completion instead. The page request reports to the
     * callback stored by an earlier retrieve, and the argument is used only for the no-more-pages
     * case.
     */
    public static void loadMore(CategoriesCompletionInterface completion)
    {
        // Returns silently, with no callback, while a request is pending, so the page is not
        // advanced twice.
        if (Categories.shared.isLoading)
            return;

        if (shared.page + 1 <= shared.lastPage) {
            shared.page += 1;
            retrieve(null, shared.completion);
        } else {
            if (completion != null)
                completion.onNoResults();
        }
    }

    /**
     * Resets the list and paging to page 1 so the next retrieve starts over; the product-id filter
     * and the loading flag are left as they are.
     */
    public static void removeAll()
    {
        shared.completion = null;
        shared.items.clear();
        shared.lastPage = 1;
        shared.page = 1;
    }

    /**
     * Bounds are checked through get, so an out-of-range index returns null and leaves the list
     * unchanged.
     */
    public static Category remove(int index)
    {
        Category category = get((index));

        if (category != null) {
            shared.items.remove(index);
            return category;
        } else {
            return null;
        }
    }

    /**
     * Fetches the current page of active categories. The page must already be set, by removeAll
     * for page 1 or by loadMore for later pages, and results are merged into the shared list, so
     * fetching the same page again adds nothing new.
     */
    public static void retrieve(ArrayList<String> appleProductIds, CategoriesCompletionInterface completion)
    {
        // Every reply, or a failed request, clears this flag. loadMore checks it before
        // requesting another page.
        shared.isLoading = true;

        if (appleProductIds != null)
            shared.appleProductIds = appleProductIds;

        if (completion != null)
            shared.completion = completion;

        // Builds the query from the default parameters plus paging and the filter; the filter is
        // comma-joined, e.g. ids a and b become apple_product_id=a,b.
        HashMap<String, String> requestParams = Utils.getDefaultRequestParams();
        requestParams.put("request", "get_category");
        requestParams.put("page", "" + shared.page);
        requestParams.put("per_page", "" + shared.perPage);
        requestParams.put("status", "active");
        // append list of apple_product_id for category to be filtered
        if (shared.appleProductIds != null)
            requestParams.put("apple_product_id", TextUtils.join(",", shared.appleProductIds));

        // sortRequestParams turns the map into the query string, which is joined to the service
        // URL with a question mark.
        String url = Config.SERVICE_URL + "?" + Utils.sortRequestParams(requestParams);

        Logger.d("http request: " + url);

        new ApiService(MainApplication.getContext()).makeAPICall(url, false, null, null,
                Request.Method.GET, MainApplication.getContext(), new ApiService.ApiListener() {
            @Override
            public void success(JSONObject result, JSONArray response) {
                // A reply whose status is not exactly success counts as a failure even though the
                // HTTP call succeeded. The data and pager objects are read without null checks, so
                // a success reply is expected to carry both.
                if (result.optString("status").equals("success")) {
                    JSONObject data = result.optJSONObject("data");
                    JSONObject pager = data.optJSONObject("pager");
                    JSONArray items = data.optJSONArray("items");

                    // lastPage and the loading flag are updated before the items are merged and
                    // the callback runs, so a completion that immediately calls loadMore sees the
                    // new bound; a pager without last_page falls back to 1, which ends paging.
                    shared.lastPage = pager.optInt("last_page", 1);
                    shared.isLoading = false;

                    // A missing items array reports onNoResults, but an empty array still reports
                    // onSuccess.
                    if (items != null) {
                        add(items);

                        if (completion != null)
                            completion.onSuccess();
                    } else {
                        if (completion != null)
                            completion.onNoResults();
                    }
                } else {
                    shared.isLoading = false;
                    if (completion != null)
                        completion.onFailure();
                }
            }

            @Override
            public void failed(VolleyError error) {
                shared.isLoading = false;
                if (completion != null)
                    completion.onFailure();
            }
        });
    }

    /**
     * Same flow as retrieve but asks for collection categories. Both methods share the page
     * cursor, loading flag and item list, so results from either request land in one list,
     * deduplicated by id.
     */
    public static void retrieveCollections(ArrayList<String> appleProductIds, CategoriesCompletionInterface completion)
    {
        shared.isLoading = true;

        if (appleProductIds != null)
            shared.appleProductIds = appleProductIds;

        if (completion != null)
            shared.completion = completion;

        HashMap<String, String> requestParams = Utils.getDefaultRequestParams();
        requestParams.put("request", "get_collection_category");
        requestParams.put("page", "" + shared.page);
        requestParams.put("per_page", "" + shared.perPage);
        requestParams.put("status", "active");
        // append list of apple_product_id for category to be filtered
        if (shared.appleProductIds != null)
            requestParams.put("apple_product_id", TextUtils.join(",", shared.appleProductIds));

        String url = Config.SERVICE_URL + "?" + Utils.sortRequestParams(requestParams);

        Logger.d("http request: " + url);

        new ApiService(MainApplication.getContext()).makeAPICall(url, false, null, null,
                Request.Method.GET, MainApplication.getContext(), new ApiService.ApiListener() {
            @Override
            public void success(JSONObject result, JSONArray response) {
                if (result.optString("status").equals("success")) {
                    JSONObject data = result.optJSONObject("data");
                    JSONObject pager = data.optJSONObject("pager");
                    JSONArray items = data.optJSONArray("items");

                    shared.lastPage = pager.optInt("last_page", 1);
                    shared.isLoading = false;

                    if (items != null) {
                        add(items);

                        if (completion != null)
                            completion.onSuccess();
                    } else {
                        if (completion != null)
                            completion.onNoResults();
                    }
                } else {
                    shared.isLoading = false;
                    if (completion != null)
                        completion.onFailure();
                }
            }

            @Override
            public void failed(VolleyError error) {
                shared.isLoading = false;
                if (completion != null)
                    completion.onFailure();
            }
        });
    }

    /**
     * Each request that reaches the server or fails reports at most one of these, and none when no
     * completion was given; calls that loadMore skips while loading report nothing.
     */
    public interface CategoriesCompletionInterface {
        void onSuccess();
        void onFailure();
        void onNoResults();
    }

    /**
     * Returns the debug value when both the dev and debug-subscription flags are on. Otherwise it
     * returns true only if some stored ProductSubscription for one of the group's subscription
     * product ids has an expiry, in seconds, later than now; e.g. an expiry of 5000 against a
     * current time of 4000 seconds is active, while an expiry of 4000 is not.
     */
    public static Boolean isUnlimitedPlaySubscribed()
    {
        // debug subscription override
        if (Config.IS_DEV && Config.IS_USING_DEBUG_SUBSCRIPTION)
            return Config.IS_DEBUG_SUBSCRIPTION_SUBSCRIBED;

        // google subscription
        if (CategoryGroups.getSubscriptionProductIds().isEmpty()) {
            return false;
        } else {
            for (int i = 0; i < CategoryGroups.getSubscriptionProductIds().size(); i++) {
                // Each product id triggers a database lookup, and the id list is fetched again on
                // each loop test.
                List<ProductSubscription> productSubscriptions = ProductSubscription.find(ProductSubscription.class, "product_id=?", CategoryGroups.getSubscriptionProductIds().get(i));
                if (productSubscriptions.size() > 0) {
                    for (int j = 0; j < productSubscriptions.size(); j++) {
                        if (productSubscriptions.get(j).expirationDts > (System.currentTimeMillis() / 1000L)) {
                            // active subscription
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    public static int getPromoCurrentReturnBackToSession()
    {
        return shared.promoCurrentReturnBackToSession;
    }

    public static void setPromoCurrentReturnBackToSession(int count)
    {
        shared.promoCurrentReturnBackToSession = count;
    }

    /**
     * Converts the store price from micros to a US-formatted currency string, e.g. 4990000 micros
     * becomes 4.99 and then $4.99, and logs it as USD with no renewal flag; a null SkuDetails logs
     * nothing.
     */
    public static void logPurchase(Context context, Category category, SkuDetails skuDetails)
    {
        if (skuDetails == null)
            return;

        logPurchase(context, category, skuDetails.getSku(), NumberFormat.getCurrencyInstance(Locale.US).format(skuDetails.getPriceAmountMicros() / 1e6), "USD", null);
    }

    /**
     * Sends the same purchase to three sinks: the app's own event logger, Firebase and AppsFlyer.
     * A null category marks a subscription purchase, and for it the price-test bucket is logged
     * instead of a category id.
     */
    public static void logPurchase(Context context, Category category, String productId, String revenue, String currency, Boolean isSubscriptionRenewal)
    {
        // log in firebase when user completed a payment via pay-as-you-go or subscription
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        HashMap<String, String> params = new HashMap<>();

        if (category != null) {
            params.put("category_id", String.valueOf(category.id));
        } else {
            // USER_SUBSCRIPTION_INDEX 0 maps to A, 1 maps to B, and any other value maps to C.
            params.put("subscription_price_test", (Config.USER_SUBSCRIPTION_INDEX == 0 ? "A" : (Config.USER_SUBSCRIPTION_INDEX == 1 ? "B" : "C")));
        }
        params.put("product_id", productId);
        params.put("revenue", String.valueOf(revenue));
        params.put("currency", currency);
        Utils.logEvent("purchased_product", params);

        // log Firebase purchase event
        final Bundle params2 = new Bundle();
        if (category != null) {
            params2.putString("category_id", String.valueOf(category.id));
        } else {
            params2.putString("subscription_price_test", (Config.USER_SUBSCRIPTION_INDEX == 0 ? "A" : (Config.USER_SUBSCRIPTION_INDEX == 1 ? "B" : "C")));
        }
        params2.putString("product_id", productId);
        params2.putString("revenue", revenue);
        params2.putString("currency", currency);
        firebaseAnalytics.logEvent("purchased_product", params2);

        String appsFlyerEventName = "af_purchase";

        // Only a match with the subscription product at USER_SUBSCRIPTION_INDEX is sent to
        // AppsFlyer as af_subscribe; every other product id, including other subscription ids,
        // stays af_purchase.
        if (productId.equals(CategoryGroups.getSubscriptionProductIds().get(Config.USER_SUBSCRIPTION_INDEX)))
            appsFlyerEventName = "af_subscribe";

        Map<String, Object> eventApsFlyer = new HashMap<>();
        eventApsFlyer.put("af_revenue", revenue);
        eventApsFlyer.put("af_content_type", "category");
        eventApsFlyer.put("af_content_id", productId);
        eventApsFlyer.put("af_currency", currency);
        eventApsFlyer.put("af_param_1", Utils.getVersion());
        eventApsFlyer.put("af_param_2", currency);
        // The renewal flag is attached only to af_subscribe events and only when the caller
        // supplied one.
        if (isSubscriptionRenewal != null && appsFlyerEventName.equals("af_subscribe"))
            eventApsFlyer.put("renewal", isSubscriptionRenewal);
        AppsFlyerLib.getInstance().logEvent(context, appsFlyerEventName, eventApsFlyer);
    }

    /**
     * Upserts by product id: the first matching row gets the new expiry and takes the token only
     * if it is non-empty; otherwise a new row is saved. The expiry is stored in whatever unit is
     * passed, and verifySubscription passes seconds, which is the unit isUnlimitedPlaySubscribed
     * compares against.
     */
    public static void updateProductSubscription(String productId, long expiresDmsMsec, String token)
    {
        List<ProductSubscription> productSubscriptions = ProductSubscription.find(ProductSubscription.class, "product_id=?", productId);
        if (productSubscriptions.size() > 0) {
            // existing, update it
            ProductSubscription ps = productSubscriptions.get(0);
            ps.expirationDts = expiresDmsMsec;
            if (token != null && !token.isEmpty())
                ps.token = token;
            ps.save();
        } else {
            // insert new one
            ProductSubscription productSubscription = new ProductSubscription(productId, expiresDmsMsec, token);
            productSubscription.save();
        }
    }

    public interface VerifySubscriptionCompletionInterface {
        void onSuccess();
        void onFailure();
    }

    /**
     * Asks the receipt service to validate a store token for a product and, when the expiry is
     * valid and in the future, records it locally and logs the purchase. Server-side receipt
     * logging is requested only when the enable-logging preference is set, and then the stored
     * user uuid, or an empty string, is sent too.
     */
    public static void verifySubscription(final Context context, final String productId, final SkuDetails subscriptionSkuDetails, final String token, final VerifySubscriptionCompletionInterface completion)
    {
        HashMap<String, String> requestParams = Utils.getDefaultRequestParams();
        requestParams.put("request", "verify_google_receipt");
        requestParams.put("app", "blebrity");
        requestParams.put("product_id", productId);
        requestParams.put("token", token);
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.key_preferences), Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean(context.getString(R.string.key_enable_receipt_logging), false)) {
            requestParams.put("enable_logging", "true");
            requestParams.put("uuid", sharedPreferences.getString(context.getString(R.string.key_user_uuid), ""));
        }

        String url = Config.RECEIPT_SERVICE_URL() + "?" + Utils.sortRequestParams(requestParams);

        Logger.d("http request: " + url);

        // 0 is Volley's value for a GET request.
        new ApiService(MainApplication.getContext()).makeAPICall(url, false, null, null,
                0, MainApplication.getContext(), new ApiService.ApiListener() {
            @Override
            public void success(JSONObject result, JSONArray response) {
                if (result.optString("status").equals("success")) {
                    JSONObject data = result.optJSONObject("data");

                    if (data == null) {
                        if (completion != null)
                            completion.onFailure();
                        return;
                    }

                    // This local shadows the method's productId parameter, so the id that is
                    // stored and logged is the one the server returned.
                    String productId = data.optString("product_id", "");
                    // expires_date_ms is in milliseconds and is divided by 1000 before every use,
                    // e.g. 5000000 becomes 5000 seconds; a missing value reads as 0, and anything
                    // under 1000 ms rounds to 0, so nothing is stored.
                    long expiresDmsMsec = data.optLong("expires_date_ms");
                    long mExpiresTimeSaved = sharedPreferences.getLong(context.getString(R.string.key_subscription_expires_time), 0);
                    long timeNowSec = System.currentTimeMillis() / 1000L;
                    Logger.d("receipt data: " + data.toString());

                    if (productId != null && !productId.isEmpty() && (expiresDmsMsec / 1000L) > 0) {
                        // store the subscription expiration locally
                        updateProductSubscription(productId, (expiresDmsMsec / 1000L), null);

                        // Logging happens only when the expiry is both later than the one saved in
                        // preferences and still in the future, so re-verifying the same receipt
                        // logs nothing. E.g. saved 5000, new 6000 and now 5500 log a renewal,
                        // while saved 0 logs a first purchase.
                        if ((expiresDmsMsec / 1000L) > mExpiresTimeSaved && (expiresDmsMsec / 1000L) > timeNowSec) {
                            boolean isRenewal = false;
                            if (mExpiresTimeSaved > 0) {
                                isRenewal = true;
                            }
                            SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
                            sharedPrefEditor.putLong(context.getString(R.string.key_subscription_expires_time), expiresDmsMsec / 1000L);
                            sharedPrefEditor.apply();

                            // log purchase event if SKU details are set
                            if (subscriptionSkuDetails != null) {
                                NumberFormat format =  NumberFormat.getCurrencyInstance(Locale.US);
                                String revenue = format.format(subscriptionSkuDetails.getPriceAmountMicros() / 1e6);
                                logPurchase(context, null, productId, revenue, "USD", isRenewal);
                            }
                        }
                    }
                    // A success status ends in onSuccess even when the reply had no usable product
                    // id or expiry.
                    if (completion != null)
                        completion.onSuccess();
                } else {
                    if (completion != null)
                        completion.onFailure();
                }
            }

            @Override
            public void failed(VolleyError error) {
                if (completion != null)
                    completion.onFailure();
            }
        });
    }
}
