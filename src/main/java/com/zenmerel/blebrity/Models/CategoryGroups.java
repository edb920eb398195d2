/*
 * Holds the home screen's category groups in one static instance and fills it from the get_home
 * request. retrieve sends the request for the current page. It then stores the pager, the
 * subscription ids and the promo groups from the reply, and hands the category items to addByJson.
 * addByJson builds one group per response key, folds stored purchases into FREE GAMES, moves
 * currently unlocked premium items into a LIMITED TIME UNLOCKED group and applies stored
 * orderings. loadMore advances the page and repeats the request, and removeAll resets paging
 * before a fresh start. isLoading keeps a second home request from starting while one is in
 * flight.
 */
package com.zenmerel.blebrity.Models;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.zenmerel.blebrity.ApiService;
import com.zenmerel.blebrity.MainApplication;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryGroups {
    /**
     * Set by retrieve only when a non-null completion is given, cleared by removeAll, and reused
     * by loadMore for the next page.
     */
    private CategoryGroupsCompletionInterface completion;

    private PromoGroups promoGroups;
    /**
     * True from the moment retrieve sends a request until its reply or failure arrives; while it
     * is set, loadMore and retrieve return without any callback.
     */
    private Boolean isLoading = false;

    private static CategoryGroups shared = new CategoryGroups();

    private ArrayList<CategoryGroup> items = new ArrayList<>();
    private ArrayList<String> subscriptionProductIds = new ArrayList<>();

    /**
     * The previous value is the watermark passed to retrieve. lastModDtsMax is the highest
     * lastModDts seen in any parsed item and is never lowered, not even by removeAll. When
     * lastModDtsMax exceeds the watermark, purchased products are refreshed and onSuccess reports
     * lastModDtsMax; otherwise it reports 0.
     */
    private int lastModDtsMaxPrevious = 0;
    private int lastModDtsMax = 0;

    /**
     * lastPage comes from the reply's pager, or 1 when the pager is absent; page is 1-based and is
     * sent with perPage as query parameters.
     */
    private int lastPage = 1;
    private int page = 1;
    private int perPage = 100;

    public interface CategoryGroupsCompletionInterface {
        /**
         * maxModDts is the new lastModDtsMax when it grew past the caller's watermark, else 0;
         * app_config is the reply's app_config object, or the whole reply for retrieveCollection.
         */
        void onSuccess(int maxModDts, JSONObject app_config);
        void onNoResults();
        void onFailure();
    }

    private CategoryGroups() { }

    public static int count() {
        return shared.items.size();
    }

    private static int count(String type) {
        CategoryGroup cg = getWithType(type);

        return (cg != null ? cg.count() : 0);
    }

    public static ArrayList<CategoryGroup> getAll() {
        return shared.items;
    }

    /**
     * Returns null for an out-of-range index rather than throwing.
     */
    public static CategoryGroup get(int index) {
        if (index>=0 && index<count()) {
            return shared.items.get(index);
        }

        return null;
    }

    /**
     * Maps a section index to a group type. Index 0 is FREE GAMES, 1 is PREMIUM GAMES only if that
     * group has items, and 2 is LIMITED TIME UNLOCKED. Every other index, including 1 with an
     * empty or missing premium group, falls back to MORE GAMES.
     */
    public static String getType(int index) {
        String type = "MORE GAMES";

        if (index==0) {
            type = "FREE GAMES";
        } else if (index==1) {
            if (count("PREMIUM GAMES")>0) {
                type = "PREMIUM GAMES";
            }
        } else if (index==2) {
            type = "LIMITED TIME UNLOCKED";
        }

        return type;
    }

    /**
     * Scans every group in order and returns the first item whose category id matches, or null;
     * items with a null category are skipped.
     */
    public static CategoryItem getWithCategoryId(int id) {
        for (int i=0;i<count();i++) {
            CategoryGroup cg = get(i);

            if (cg!=null) {
                for (int x=0;x<cg.count();x++) {
                    CategoryItem ci = cg.get(x);

                    if (ci.category!=null && ci.category.id==id) {
                        return ci;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the first group with the type, so when later pages append more groups of the same
     * type this still finds the earliest one.
     */
    private static CategoryGroup getWithType(String type) {
        for (int i=0;i<count();i++) {
            CategoryGroup cg = get(i);

            if (cg!=null && cg.type.equals(type)) {
                return cg;
            }
        }

        return null;
    }

    public static CategoryItem getWithType(String type, int index) {
        CategoryGroup cg = getWithType(type);

        if (cg!=null) {
            return cg.get(index);
        }

        return null;
    }

    public static PromoGroups getPromoGroups() {
        return shared.promoGroups;
    }

    public static ArrayList<String> getSubscriptionProductIds() {
        return shared.subscriptionProductIds;
    }

    /**
     * Does nothing while a request is in flight. Otherwise it advances page and reissues the
     * request with the stored watermark and the stored completion. cgci is called back only
     * through onNoResults, once page has reached lastPage.
     */
    public static void loadMore(CategoryGroupsCompletionInterface cgci) {
        if (shared.isLoading) {
            return;
        }

        if (shared.page+1<=shared.lastPage) {
            shared.page++;

            retrieve(shared.lastModDtsMaxPrevious, shared.completion);
        } else {
            if (cgci!=null) {
                cgci.onNoResults();
            }
        }
    }

    /**
     * Drops the groups and the stored completion and rewinds paging to page 1; watermarks, promo
     * groups and subscription ids keep their values until the next reply.
     */
    public static void removeAll() {
        shared.completion = null;
        shared.items.clear();

        shared.lastPage = 1;
        shared.page     = 1;
    }

    private static CategoryGroup remove(int index) {
        CategoryGroup cg = get(index);

        if (cg!=null) {
            shared.items.remove(index);
        }

        return cg;
    }

    /**
     * Asks the first group of this type to remove each item whose category id equals the given
     * category's id.
     */
    private static void remove(String type, Category category) {
        CategoryGroup cg = getWithType(type);

        if (cg!=null) {
            for (int i=0;i<cg.items.size();i++) {
                CategoryItem ci = cg.get(i);

                if (ci.category!=null && ci.category.id==category.id) {
                    cg.remove(i);
                }
            }
        }
    }

    private static void addCategoryGroup(CategoryGroup categoryGroup) {
        shared.items.add(categoryGroup);
    }

    /**
     * Builds groups from the items object of a reply, one per key.
     */
    private static void addByJson(JSONObject jsonObj) {
        Iterator<String> iter = jsonObj.keys();
        HashMap<String, Category> categoryHash = new HashMap<>();
        ArrayList<String> productIds = new ArrayList<>();

        while (iter.hasNext()) {
            String key = iter.next();
            JSONObject obj = jsonObj.optJSONObject(key);
            JSONArray itemArray = obj.optJSONArray("items");
            ArrayList<CategoryItem> categoryList = new ArrayList<>();

            // Items without images are left out. An item that already has a stored transaction is
            // kept out of its group and held in categoryHash, so the page-1 pass below places it
            // in FREE GAMES instead.
            for (int i=0;i<itemArray.length();i++) {
                JSONObject catObj = itemArray.optJSONObject(i);
                Category c = new Category(catObj);
                CategoryItem ci = new CategoryItem(c, false, "");

                if (c.images.size()>0) {
                    if (c.retrieveTransaction()==null) {
                        categoryList.add(ci);
                    } else {
                        categoryHash.put(String.valueOf(c.id), c);
                    }
                }

                // Every parsed item can raise the watermark, including ones left out for lacking
                // images.
                if (c.lastModDts>shared.lastModDtsMax) {
                    shared.lastModDtsMax = c.lastModDts;
                }
            }

            // Key more maps to MORE GAMES, new maps to PREMIUM GAMES, and any other key maps to
            // FREE GAMES.
            String type = "FREE GAMES";

            switch (key) {
                case "more":
                    type = "MORE GAMES";
                    break;
                case "new":
                    type = "PREMIUM GAMES";
                    break;
            }

            addCategoryGroup(new CategoryGroup(obj.optInt("category_group_id"), type, categoryList));
        }

        // Stored purchases are merged only on the first page, so later pages do not add them
        // again. A purchase present in this reply has its stored JSON refreshed from the reply.
        // One absent from it is rebuilt from the stored JSON, and its appleProductId is queued for
        // a refresh.
        if (shared.page==1) {
            List<CategoryTransaction> categoryTxs = CategoryTransaction.listAll(CategoryTransaction.class);

            for (CategoryTransaction ct: categoryTxs) {
                Category category = categoryHash.get(String.valueOf(ct.categoryId));

                if (category==null) {
                    try {
                        JSONObject storedJsonObj = new JSONObject(ct.jsonString);

                        category = new Category(storedJsonObj);

                        if (category.appleProductId!=null) {
                            productIds.add(category.appleProductId);
                        }
                    } catch (Throwable t) {
                        Logger.e("Unable to parse malformed json: " + ct.jsonString);
                    }
                } else {
                    ct.jsonString = category.jsonString;

                    ct.save();
                }

                addCategoryByGroupType("FREE GAMES", category);
            }
        }

        // Product ids are refreshed only when this reply raised lastModDtsMax past the caller's
        // watermark. On success, every category Categories now holds is written back to its
        // transaction, and a transaction is created where none exists.
        if (shared.lastModDtsMaxPrevious<shared.lastModDtsMax && productIds.size()>0) {
            Categories.retrieve(productIds, new Categories.CategoriesCompletionInterface() {
                @Override
                public void onSuccess() {
                    ArrayList<Category> categoriesArray = Categories.getAll();

                    for (Category category: categoriesArray) {
                        CategoryTransaction ct = category.retrieveTransaction();

                        if (ct==null) {
                            ct = new CategoryTransaction(category.id, category.jsonString);
                        } else {
                            ct.jsonString = category.jsonString;
                        }

                        ct.save();
                    }
                }

                @Override
                public void onNoResults() { }

                @Override
                public void onFailure() { }
            });
        }

        // now is the current time in whole seconds.
        Calendar calendar = Calendar.getInstance();
        long now = (calendar.getTimeInMillis()/1000);
        ArrayList<CategoryItem> categoryList = new ArrayList<>();

        // For non-subscribers, premium items whose unlock window strictly contains now are marked
        // non-premium and moved into LIMITED TIME UNLOCKED. With a window of 1000 to 2000, now
        // 1500 moves the item but now 2000 keeps it. Items are collected first and removed
        // afterwards, because removing inside the for-each loop would break the iteration.
        // Subscribers still get the group, but empty.
        if (!Categories.isUnlimitedPlaySubscribed()) {
            ArrayList<CategoryItem> items = CategoryGroups.getWithType("PREMIUM GAMES").items;

            for (CategoryItem ci: items) {
                if (now>ci.category.unlockStartTime && now<ci.category.unlockEndTime) {
                    ci.category.isPremium = false;
                    categoryList.add(ci);
                }
            }

            for (CategoryItem ci: categoryList) {
                CategoryGroups.getWithType("PREMIUM GAMES").items.remove(ci);
            }
        }

        addCategoryGroup(new CategoryGroup(1, "LIMITED TIME UNLOCKED", categoryList));

        // Runs last so stored orderings also cover purchases just added to FREE GAMES.
        reorder();
    }

    /**
     * Runs the by-type removal once for each group's type, then appends the category to the group
     * of the given type, creating that group with id 0 if none exists.
     */
    private static void addCategoryByGroupType(String type, Category category) {
        for (int i=0;i<shared.items.size();i++) {
            CategoryGroup cg = shared.items.get(i);

            remove(cg.type, category);
        }

        CategoryGroup cg = getWithType(type);

        if (cg==null) {
            cg = new CategoryGroup(0, type, new ArrayList<CategoryItem>());
            addCategoryGroup(cg);
        }

        cg.add(new CategoryItem(category, false, ""));
    }

    /**
     * Ignores null. Saves the category's JSON into a new or existing transaction before moving the
     * category to FREE GAMES, so the next first-page pass of addByJson restores it even when the
     * server omits it.
     */
    public static void addPurchased(Category category) {
        if (category==null) { return; }

        CategoryTransaction ct = category.retrieveTransaction();

        if (ct!=null) {
            ct.jsonString = category.jsonString;
        } else {
            ct = new CategoryTransaction(category.id, category.jsonString);
        }

        ct.save();

        addCategoryByGroupType("FREE GAMES", category);
    }

    /**
     * Applies each stored CategoryOrder in the order listAll returns them, moving the FREE GAMES
     * item with that category id to position seq; the moves run one after another, so the final
     * order depends on the order of the records.
     */
    private static void reorder() {
        CategoryGroup cg = getWithType("FREE GAMES");

        if (cg!=null) {
            List<CategoryOrder> categoryOrders = CategoryOrder.listAll(CategoryOrder.class);

            for (CategoryOrder co: categoryOrders) {
                int x = cg.getIndex(co.categoryId);

                cg.move(x, co.seq);
            }
        }
    }

    /**
     * The watermark is stored before the in-flight check, so it changes even when the call is
     * ignored. A null completion leaves the stored one for loadMore, but only the completion
     * passed here is called back. isLoading is reset by every reply and by a failed request.
     */
    public static void retrieve(int lastModDtsMaxPrevious, final CategoryGroupsCompletionInterface completion) {
        shared.lastModDtsMaxPrevious = lastModDtsMaxPrevious;

        if (shared.isLoading) {
            return;
        }

        shared.isLoading = true;

        if (completion!=null) {
            shared.completion = completion;
        }

        // Adds request, page and per_page to the shared default parameters; the same sorted
        // parameter string is both logged and sent.
        HashMap<String, String> defaultParams = Utils.getDefaultRequestParams();

        defaultParams.put("request", "get_home");
        defaultParams.put("page", String.valueOf(shared.page));
        defaultParams.put("per_page", String.valueOf(shared.perPage));

        Logger.d("http request: " + Config.SERVICE_URL + "?" + Utils.sortRequestParams(defaultParams));

        ApiService apiService = new ApiService(MainApplication.getContext());

        apiService.makeAPICall(Config.SERVICE_URL + "?" + Utils.sortRequestParams(defaultParams), false, null, null, Request.Method.GET, MainApplication.getContext(), new ApiService.ApiListener() {
            @Override
            public void success(JSONObject jsonObject, JSONArray jsonArray) {
                if (jsonObject.optString("status").equals("success")) {
                    JSONObject dataObj          = jsonObject.optJSONObject("data");
                    JSONObject categoryGroupObj = dataObj.optJSONObject("category_groups");
                    JSONObject itemsObj         = (categoryGroupObj!=null ? categoryGroupObj.optJSONObject("items") : null);
                    // A reply without category_groups uses an empty pager, so lastPage becomes 1,
                    // and the call ends in onNoResults.
                    JSONObject pagerObj         = (categoryGroupObj!=null ? categoryGroupObj.optJSONObject("pager") : new JSONObject());
                    JSONObject appConfigObj     = jsonObject.optJSONObject("app_config");
                    JSONArray subscriptionArray = appConfigObj.optJSONArray("subscription_product_ids");

                    // Subscription ids are replaced on every successful reply; an element that
                    // cannot be read is skipped.
                    shared.subscriptionProductIds.clear();

                    for (int i=0;i<subscriptionArray.length();i++) {
                        try {
                            shared.subscriptionProductIds.add(subscriptionArray.get(i).toString());
                        } catch (Exception e) { }
                    }

                    JSONObject promoObj = dataObj.optJSONObject("promo_groups");
                    shared.promoGroups = new Gson().fromJson(promoObj.toString(), PromoGroups.class);

                    shared.lastPage = pagerObj.optInt("last_page", 1);
                    // Cleared before the callbacks run, so a callback can start another load.
                    shared.isLoading = false;

                    if (categoryGroupObj!=null) {
                        addByJson(itemsObj);

                        if (completion!=null) {
                            int maxModDts = (shared.lastModDtsMaxPrevious<shared.lastModDtsMax ? shared.lastModDtsMax : 0);

                            completion.onSuccess(maxModDts, appConfigObj);
                        }
                    } else {
                        if (completion!=null) {
                            completion.onNoResults();
                        }
                    }
                } else {
                    shared.isLoading = false;

                    if (completion!=null) {
                        completion.onFailure();
                    }
                }
            }

            @Override
            public void failed(VolleyError error) {
                shared.isLoading = false;

                if (completion!=null) {
                    completion.onFailure();
                }
            }
        });
    }

    /**
     * Fetches one collection with the shared page and perPage. It ignores isLoading and changes no
     * shared state. On success, the whole reply goes to onSuccess with maxModDts 0.
     */
    public static void retrieveCollection(final int categoryCollectionId, final CategoryGroupsCompletionInterface completion) {

        HashMap<String, String> defaultParams = Utils.getDefaultRequestParams();

        defaultParams.put("collection_id", String.valueOf(categoryCollectionId));
        defaultParams.put("request", "get_collection_category");
        defaultParams.put("page", String.valueOf(shared.page));
        defaultParams.put("per_page", String.valueOf(shared.perPage));

        ApiService apiService = new ApiService(MainApplication.getContext());

        apiService.makeAPICall(Config.SERVICE_URL + "?" + Utils.sortRequestParams(defaultParams), false, null, null, Request.Method.GET, MainApplication.getContext(), new ApiService.ApiListener() {
            @Override
            public void success(JSONObject jsonObject, JSONArray jsonArray) {
                if (jsonObject.optString("status").equals("success")) {
                    completion.onSuccess(0, jsonObject);
                } else {
                    if (completion!=null) {
                        completion.onFailure();
                    }
                }
            }

            @Override
            public void failed(VolleyError error) {
                if (completion!=null) {
                    completion.onFailure();
                }
            }
        });
    }
}
