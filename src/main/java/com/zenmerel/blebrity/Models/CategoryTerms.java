/*
 * Loads the terms of one category from the get_category_term request into a static list, page by
 * page, and orders each page by how often its terms have been played. retrieve remembers the
 * category and completion, sends the request and, on success, passes the items to add. add builds
 * CategoryTerm objects and runs them through shuffle before appending them. shuffle reads and
 * creates CategoryTermData rows so the least-played terms come first, in random order within each
 * play count. loadMore advances the page and repeats the request for the remembered category;
 * isLoading keeps a second request from starting while one is in flight.
 */
package com.zenmerel.blebrity.Models;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.zenmerel.blebrity.ApiService;
import com.zenmerel.blebrity.MainApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryTerms {
    private CategoryTermsCompletionInterface completion;

    private Category category;
    private Boolean isLoading = false;

    private static CategoryTerms shared = new CategoryTerms();

    private ArrayList<CategoryTerm> items = new ArrayList<>();

    /**
     * page is 1-based and is reset only by removeAll, so call removeAll before switching to
     * another category, or paging continues from the old page.
     */
    private int lastPage = 1;
    private int page = 1;
    private int perPage = 100;

    public interface CategoryTermsCompletionInterface {
        void onSuccess();
        void onNoResults();
        void onFailure();
    }

    private CategoryTerms() { }

    public static CategoryTerms getInstance() {
        return shared;
    }

    public static int count() {
        return shared.items.size();
    }

    public static CategoryTerm get(int index) {
        if (index>=0 && index<count()) {
            return shared.items.get(index);
        }

        return null;
    }

    public static CategoryTerm getWithId(int categoryTermId) {
        for (int i=0;i<count();i++) {
            CategoryTerm ct = get(i);

            if (ct!=null && ct.id==categoryTermId) {
                return ct;
            }
        }

        return null;
    }

    /**
     * Returns silently while loading. Otherwise it advances page and requests the next page for
     * the remembered category, or calls onNoResults once page has reached lastPage.
     */
    public static void loadMore(CategoryTermsCompletionInterface ctci) {
        if (shared.isLoading) {
            return;
        }

        if (shared.page+1<=shared.lastPage) {
            shared.page++;

            retrieve(shared.category, ctci);
        } else {
            if (ctci!=null) {
                ctci.onNoResults();
            }
        }
    }

    /**
     * Clears terms, completion and paging but keeps the remembered category.
     */
    public static void removeAll() {
        shared.completion = null;
        shared.items.clear();

        shared.lastPage = 1;
        shared.page     = 1;
    }

    private static void add(CategoryTerm categoryTerm) {
        shared.items.add(categoryTerm);
    }

    private static void add(ArrayList<CategoryTerm> categoryTerms) {
        shared.items.addAll(categoryTerms);
    }

    /**
     * Each item's image map copies every key of its images object as a string, and a missing
     * images object gives an empty map. Play counts start at 0 and are filled in by shuffle. When
     * no category is remembered, shuffle returns null and the page adds nothing.
     */
    private static void add(JSONArray items) {
        ArrayList<CategoryTerm> categoryTerms = new ArrayList<>();

        for (int i=0;i<items.length();i++) {
            JSONObject obj = items.optJSONObject(i);
            JSONObject jsonImages = obj.optJSONObject("images");
            HashMap<String, String> images = new HashMap<>();

            if (jsonImages!=null) {
                Iterator<String> iter = jsonImages.keys();

                while (iter.hasNext()) {
                    String key = iter.next();
                    images.put(key, jsonImages.optString(key));
                }
            }

            categoryTerms.add(new CategoryTerm(obj.optInt("category_term_id"), obj.optString("term"), images, 0));
        }

        categoryTerms = shuffle(categoryTerms);

        if (categoryTerms!=null) {
            add(categoryTerms);
        }
    }

    /**
     * Buckets are walked in ascending play count. Stored counts 2, 2 and 5 give buckets 2 and 5:
     * the two terms at 2 are shuffled and placed ahead of the one at 5. A term with no row gets
     * one at the category's lowest stored count, or 0 if none exists, so new terms join the
     * least-played bucket.
     */
    private static ArrayList<CategoryTerm> shuffle(ArrayList<CategoryTerm> categoryTerms) {
        if (shared.category==null) { return null; }

        // Sort by indexed unique play counts
        Map<Integer, ArrayList<CategoryTerm>> map = new TreeMap<Integer, ArrayList<CategoryTerm>>();
        // Fetches only the row with the smallest play_count for this category (limit 1).
        List<CategoryTermData> categoryTermDatas = CategoryTermData.find(CategoryTermData.class, "category_id=?", new String[] {String.valueOf(shared.category.id)}, null, "play_count asc", "1");
        int minPlayCount = (categoryTermDatas.size()>0 ? categoryTermDatas.get(0).playCount : 0);

        for (CategoryTerm ct: categoryTerms) {
            CategoryTermData ctd = ct.getTermData();
            int playCount;

            if (ctd!=null) {
                playCount = ctd.playCount;
            } else {
                new CategoryTermData(ct.id, shared.category.id, minPlayCount).save();
                playCount = minPlayCount;
            }

            ct.updatePlayCount(playCount);

            if (!map.containsKey(playCount)) {
                map.put(playCount, new ArrayList<CategoryTerm>());
            }

            map.get(playCount).add(ct);
        }

        ArrayList<CategoryTerm> shuffleList = new ArrayList<>();

        for (Map.Entry<Integer, ArrayList<CategoryTerm>> entry: map.entrySet()) {
            ArrayList<CategoryTerm> categoryTermsPostSort = entry.getValue();

            // Each bucket gets its own Random seeded from nanoTime.
            final long seed = System.nanoTime();
            Collections.shuffle(categoryTermsPostSort, new Random(seed));
            shuffleList.addAll(categoryTermsPostSort);
        }

        return shuffleList;
    }

    public static void retrieve(Category category, final CategoryTermsCompletionInterface completion) {
        if (shared.isLoading) {
            return;
        }

        shared.isLoading = true;

        if (category!=null) {
            shared.category = category;
        }

        if (completion!=null) {
            shared.completion = completion;
        }

        HashMap<String, String> defaultParams = Utils.getDefaultRequestParams();

        defaultParams.put("request", "get_category_term");
        defaultParams.put("page", String.valueOf(shared.page));
        defaultParams.put("per_page", String.valueOf(shared.perPage));
        defaultParams.put("status", "active");
        // category_id and version are sent only when a category is remembered.
        if (shared.category!=null) {
            defaultParams.put("category_id", String.valueOf(shared.category.id));
            defaultParams.put("version", String.valueOf(shared.category.version));
        }

        // seed is the last digit of the current Unix time in seconds, 0 to 9; a time ending in 7
        // sends 7.
        String unixSeconds = String.valueOf(System.currentTimeMillis()/1000);

        defaultParams.put("seed", unixSeconds.substring(unixSeconds.length()-1));

        ApiService apiService = new ApiService(MainApplication.getContext());

        apiService.makeAPICall(Config.SERVICE_URL + "?" + Utils.sortRequestParams(defaultParams), false, null, null, Request.Method.GET, MainApplication.getContext(), new ApiService.ApiListener() {
            @Override
            public void success(JSONObject jsonObject, JSONArray jsonArray) {
                if (jsonObject.optString("status").equals("success")) {
                    JSONObject dataObj = jsonObject.optJSONObject("data");
                    JSONObject pagerObj = dataObj.optJSONObject("pager");
                    JSONArray items = dataObj.optJSONArray("items");

                    // isLoading is cleared before add and the callbacks run, so a callback can
                    // call loadMore.
                    shared.lastPage = pagerObj.optInt("last_page", 1);
                    shared.isLoading = false;

                    // A success reply without an items array ends in onNoResults.
                    if (items!=null) {
                        add(items);

                        if (completion!=null) {
                            completion.onSuccess();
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
}
