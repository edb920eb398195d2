/*
 * Drives Categories, CategoryGroups and ProductSubscription through their static state, using the
 * test server and shared preferences, and asserts on the callbacks each call reports and on what
 * ends up stored. Every completion appends to one list, so a test can compare the exact order in
 * which outcomes arrived. home() launches MainActivity and waits for its startup requests, which
 * the subscription and promo tests need before they read that state. restart() replays a return to
 * the home screen so that onRestart logic runs again. Receipt checks run against a second local
 * HTTP server whose reply body is read from the receipt field at request time.
 */
package com.zenmerel.blebrity.Models;

import com.sun.net.httpserver.HttpServer;
import com.zenmerel.blebrity.AppTestCase;
import com.zenmerel.blebrity.MainActivity;
import com.zenmerel.blebrity.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules under the home and store jobs: the category list, subscription expiry, receipts, promo rotation and the carousel filter. */
public class CategoriesTest extends AppTestCase {
    /**
     * Outcomes are stored as "name:outcome" in arrival order; tests compare the whole list, so an
     * extra or reordered callback fails the test.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * This is the body the receipt server sends back; it is volatile so a write made here is
     * visible when the server reads it on its own thread.
     */
    private volatile String receipt;

    /**
     * Tags each outcome with name, so outcomes from loads that overlap can be told apart in calls.
     */
    private Categories.CategoriesCompletionInterface record(String name) {
        return new Categories.CategoriesCompletionInterface() {
            public void onSuccess() { calls.add(name + ":success"); }
            public void onFailure() { calls.add(name + ":failure"); }
            public void onNoResults() { calls.add(name + ":none"); }
        };
    }

    /**
     * Wraps the ids in a mutable ArrayList, the type that retrieve and retrieveCollections take.
     */
    private static ArrayList<String> ids(String... productIds) {
        return new ArrayList<>(List.of(productIds));
    }

    /**
     * Current time in whole seconds, the unit stored expiries use; for example, 1700000000123 ms
     * becomes 1700000000.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The home screen, loaded up to its startup restore: subscription ids and promo groups come with it. */
    private ActivityController<MainActivity> home() {
        // The condition re-reads requests on each check, and mark skips entries from before this
        // launch, so only this launch's get_collection_category request counts.
        List<String> requests = server.getRequests();
        int mark = requests.size();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        runUntil(() -> requests.subList(mark, requests.size()).toString().contains("get_collection_category"));
        runFor(300);
        return home;
    }

    /** Back to the home screen (restart() also starts it): onRestart filters the carousel and picks the promos again. */
    private static void restart(ActivityController<MainActivity> home) {
        home.pause().stop().restart().resume();
        // Lets work posted by onRestart run before the caller reads the carousel or preferences.
        runFor(50);
    }

    /** Categories and collections fill one list, each id once; paging stops at the last page. */
    @Test
    public void categoriesAndCollectionsShareOneListWithoutRepeats() {
        // before is the request count at the start, so the final assertion counts only this test's
        // fetches.
        int before = server.getRequests().size();
        Categories.retrieve(ids("blebrity_category_1", "blebrity_category_2"), record("categories"));
        // Called while the categories load is still running; the expected list below has no
        // "early" entry, so this call records nothing.
        Categories.loadMore(record("early"));
        runUntil(() -> calls.contains("categories:success"));
        Categories.retrieveCollections(ids("blebrity_collection_1"), record("collections"));
        runUntil(() -> calls.contains("collections:success"));
        // Both lists are loaded at this point, so loadMore reports none, and the request count
        // shows it sent nothing.
        Categories.loadMore(record("more"));

        List<Integer> shown = new ArrayList<>();
        Categories.getAll().forEach(category -> shown.add(category.id));
        // Each id appears once, in this order, although categories and collections are fetched in
        // separate requests.
        assertEquals(List.of(4, 5, 6), shown);
        assertEquals(List.of("categories:success", "collections:success", "more:none"), calls);
        // Two requests in total, one per retrieve; neither loadMore call reached the server.
        assertEquals(2, server.getRequests().size() - before);
    }

    /** A category or collection request the server refuses still ends its loading: loadMore answers after it. */
    @Test
    public void refusedRequestsStillLetLoadMoreAnswer() {
        Categories.retrieve(ids(), record("categories"));
        runUntil(() -> calls.contains("categories:failure"));
        // Each loadMore must record none at once, before the next retrieve reports, for the order
        // asserted below to hold.
        Categories.loadMore(record("after categories"));
        Categories.retrieveCollections(ids(), record("collections"));
        runUntil(() -> calls.contains("collections:failure"));
        Categories.loadMore(record("after collections"));

        assertEquals(List.of("categories:failure", "after categories:none", "collections:failure", "after collections:none"), calls);
    }

    /** Subscribed only while a listed subscription's stored expiry, in seconds, lies ahead. */
    @Test
    public void subscribedOnlyWhileAListedSubscriptionIsAhead() {
        // The launch comes first so the listed subscription ids are present before any expiry is
        // tested.
        home();
        assertFalse(Categories.isUnlimitedPlaySubscribed());
        // The expiry is a minute ahead, but blebrity_category_1 is not a listed subscription, so
        // it does not count.
        Categories.updateProductSubscription("blebrity_category_1", now() + 60, "t0");
        assertFalse(Categories.isUnlimitedPlaySubscribed());
        // A listed product one second past its expiry still does not count.
        Categories.updateProductSubscription("blebrity_sub_monthly_plus", now() - 1, "t1");
        assertFalse(Categories.isUnlimitedPlaySubscribed());
        // A future expiry with a null token makes the user subscribed; the row is updated in
        // place, and the size check below shows no second row was added.
        Categories.updateProductSubscription("blebrity_sub_monthly_plus", now() + 60, null);
        assertTrue(Categories.isUnlimitedPlaySubscribed());

        List<ProductSubscription> plus = ProductSubscription.find(ProductSubscription.class, "product_id=?", "blebrity_sub_monthly_plus");
        assertEquals(1, plus.size());
        // The null token did not overwrite the earlier token t1.
        assertEquals("t1", plus.get(0).token);
    }

    /** A subscriber's home load still saves what it read: the A/B index and the one-time sync flag. */
    @Test
    public void subscribersHomeLoadSavesItsSettings() {
        // A current subscription is stored before launch, so the home load runs as a subscriber.
        Categories.updateProductSubscription("blebrity_sub_monthly_basic", now() + 3600, "token");
        home();
        assertTrue(Config.USER_SUBSCRIPTION_INDEX >= 0);
        assertEquals(Config.USER_SUBSCRIPTION_INDEX, prefs.getInt(app.getString(R.string.key_subscription_index), -1));
        // The default passed here is true, so reading false proves the flag was written rather
        // than merely missing.
        assertFalse(prefs.getBoolean(app.getString(R.string.key_sync_unlimited_play), true));
    }

    /** verifySubscription: the receipt's ms expiry is stored in seconds; the saved expiry only moves on to a later, future one. */
    @Test
    public void receiptExpiryIsStoredInSecondsAndOnlyALaterOneIsSaved() throws IOException {
        home();
        // The receipt URL does not point at the local server yet, so verification reports failure.
        assertEquals("failure", verify());

        // Port 0 lets the system pick a free port, which is read back from getAddress() on the
        // next line.
        HttpServer receipts = serve(0, () -> receipt);
        // commit() writes synchronously, so the next verification already sees this URL.
        prefs.edit().putString(app.getString(R.string.key_receipt_service_url), "http://127.0.0.1:" + receipts.getAddress().getPort() + "/api").commit();
        try {
            long now = now();
            // The extra 999 ms is dropped: (now+3600)*1000+999 is stored as now+3600 seconds.
            assertEquals("success", verify((now + 3600) * 1000 + 999));
            assertEquals(now + 3600, expiry("blebrity_sub_monthly"));
            // The row goes to the product named in the receipt; the product passed to
            // verifySubscription gets no row, which expiry() reports as -2.
            assertEquals(-2, expiry("blebrity_sub_monthly_basic"));
            assertEquals(now + 3600, saved());
            assertTrue(Categories.isUnlimitedPlaySubscribed());

            verify((now + 7200) * 1000);
            assertEquals(now + 7200, saved());
            // An earlier expiry, now+1800, still updates the product row but leaves the saved time
            // at now+7200.
            verify((now + 1800) * 1000);
            assertEquals(now + 1800, expiry("blebrity_sub_monthly"));
            assertEquals(now + 7200, saved());
            // An expiry 60 s in the past ends the subscription, while the saved time keeps its
            // later value.
            verify((now - 60) * 1000);
            assertFalse(Categories.isUnlimitedPlaySubscribed());
            assertEquals(now + 7200, saved());
            // 999 ms truncates to 0 s; the call still succeeds, yet the stored row keeps now-60.
            assertEquals("success", verify(999));
            assertEquals(now - 60, expiry("blebrity_sub_monthly"));

            // A success status with no data object is reported as failure.
            receipt = "{\"status\":\"success\"}";
            assertEquals("failure", verify());
        } finally {
            // stop(0) shuts the server down without a grace period, even when an assertion above
            // failed.
            receipts.stop(0);
        }
    }

    private String verify(long expiresMs) {
        // The next reply becomes a success for blebrity_sub_monthly that expires at expiresMs
        // milliseconds.
        receipt = "{\"status\":\"success\",\"data\":{\"product_id\":\"blebrity_sub_monthly\",\"expires_date_ms\":" + expiresMs + "}}";
        return verify();
    }

    /** Verifies a weekly token; the receipt names the product it stands for. */
    private String verify() {
        // Holds the single outcome; the test waits for the first entry and returns it.
        List<String> result = new ArrayList<>();
        Categories.verifySubscription(app, "blebrity_sub_monthly_basic", null, "token", new Categories.VerifySubscriptionCompletionInterface() {
            public void onSuccess() { result.add("success"); }
            public void onFailure() { result.add("failure"); }
        });
        runUntil(() -> !result.isEmpty());
        return result.get(0);
    }

    private static long expiry(String productId) {
        List<ProductSubscription> rows = ProductSubscription.find(ProductSubscription.class, "product_id=?", productId);
        // -2 means no row, a value distinct from every expiry these tests store, such as now-60.
        return rows.isEmpty() ? -2 : rows.get(0).expirationDts;
    }

    private long saved() {
        // Returns 0 when no expiry has been saved.
        return prefs.getLong(app.getString(R.string.key_subscription_expires_time), 0);
    }

    /** The carousel: locked packs, collections with a locked pack and other promos for non-subscribers; timely subscribed items for subscribers. */
    @Test
    public void carouselFollowsLocksAndSubscription() {
        // Both values are set before launch, so the home load reads them instead of choosing its
        // own.
        prefs.edit().putBoolean(app.getString(R.string.key_previous_ab_testing), true).commit();
        Config.USER_SUBSCRIPTION_INDEX = 1;
        ActivityController<MainActivity> home = home();
        // With nothing bought and no subscription, the carousel leads with a locked pack and a
        // collection that holds one.
        assertEquals(List.of("category", "collection", "subscription", "promo", "share"), carousel());
        for (PromoGroups.HomePromo.Items item : CategoryGroups.getPromoGroups().homeTop.items) {
            assertEquals(item.imageUrl, item.imageDisplayUrl);
        }

        // Buying category 4 unlocks it, so its pack item drops out after the return to home.
        CategoryGroups.addPurchased(CategoryGroups.getWithCategoryId(4).category);
        restart(home);
        assertEquals(List.of("collection", "subscription", "promo", "share"), carousel());
        // Once category 6 is bought, the collection has no locked pack left and drops out as well.
        CategoryGroups.addPurchased(CategoryGroups.getWithCategoryId(6).category);
        restart(home);
        assertEquals(List.of("subscription", "promo", "share"), carousel());

        // The first subscriber-only item gets a window that ended ten seconds ago, so only share
        // remains once the user is subscribed.
        PromoGroups.HomePromo.Items first = CategoryGroups.getPromoGroups().homeTopSubscribed.items.get(0);
        first.startTime = now() - 20;
        first.endTime = now() - 10;
        Categories.updateProductSubscription("blebrity_sub_monthly_basic", now() + 3600, "token");
        restart(home);
        assertEquals(List.of("share"), carousel());
    }

    private static List<String> carousel() {
        // Object types of the carousel's items, in display order.
        List<String> types = new ArrayList<>();
        CategoryGroups.getPromoGroups().homeTopDisplay.items.forEach(item -> types.add(item.objectType));
        return types;
    }

    /** Middle and bottom promos: each pick stores the next index, wrapping, and a stored index past the end starts over. */
    @Test
    public void promosRotatePerHomeVisit() {
        ActivityController<MainActivity> home = home();
        String middle = app.getString(R.string.key_index_promo_middle);
        // stored is the index the launch saved; two restarts bring it back, so the index wraps
        // with period two: 0 goes to 1 and 1 goes to 0.
        int stored = prefs.getInt(middle, 0);
        restart(home);
        assertEquals((stored + 1) % 2, prefs.getInt(middle, -1));
        restart(home);
        assertEquals(stored, prefs.getInt(middle, -1));

        // 5 is past the end, so the pick starts over at 0 and stores 1.
        prefs.edit().putInt(middle, 5).commit();
        restart(home);
        assertEquals(1, prefs.getInt(middle, -1));

        // As a subscriber, the same out-of-range 5 ends with 0 stored instead of 1.
        Categories.updateProductSubscription("blebrity_sub_monthly_basic", now() + 3600, "token");
        prefs.edit().putInt(middle, 5).commit();
        restart(home);
        assertEquals(0, prefs.getInt(middle, -1));
    }
}
