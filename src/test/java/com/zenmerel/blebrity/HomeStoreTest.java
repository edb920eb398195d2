/*
 * Robolectric tests of the home screen's store-related behaviour: carousel and middle promos,
 * promo popups, restoring purchases, subscribing, session popups, the upgrade and rate dialogs,
 * and the A/B subscription index. launch() removes the loaded CategoryGroups, saves the current
 * request count in mark, builds MainActivity and waits until its list has an adapter. asked()
 * returns the requests made since mark as one string, so tests can check them with contains. A
 * test that changes a server app-config value sets it back in finally, so later tests see it
 * restored. BillingClient.nextFlowPaid is set just before a purchase tap to mark that billing flow
 * as paid.
 */
package com.zenmerel.blebrity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.zenmerel.blebrity.Models.Categories;
import com.zenmerel.blebrity.Models.CategoryGroup;
import com.zenmerel.blebrity.Models.CategoryGroups;
import com.zenmerel.blebrity.Models.CategoryTransaction;
import com.zenmerel.blebrity.Models.Config;
import com.zenmerel.blebrity.Models.ProductSubscription;
import com.zenmerel.blebrity.Models.PromoGroups;
import com.zenmerel.blebrity.Presenters.CategoryActivity;
import com.zenmerel.blebrity.Presenters.CollectionActivity;
import com.zenmerel.blebrity.Presenters.GameActivity;
import com.zenmerel.blebrity.Presenters.PromoPopupFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's store, promo and prompt jobs, driven through MainActivity. */
public class HomeStoreTest extends AppTestCase {
    /**
     * Set by launch() and reused by recreate() and returnHome(), so both act on the latest screen.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity home;
    /**
     * An index into server.getRequests(): asked() ignores every request before it.
     */
    private int mark;

    /** Launches the home screen and runs it until its list has loaded. */
    private MainActivity launch() {
        // Removes groups left over from an earlier launch in the same test before the new activity
        // loads.
        CategoryGroups.removeAll();
        // Saved before the activity is built, so the launch's own requests count as asked.
        mark = server.getRequests().size();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        home = controller.get();
        runUntil(() -> list(home).getAdapter() != null);
        return home;
    }

    /** The server requests since the last launch or mark. */
    private String asked() {
        List<String> requests = server.getRequests();
        // List.toString wraps the entries in brackets, separated by commas; callers only search
        // inside this text.
        return requests.subList(mark, requests.size()).toString();
    }

    private Intent nextStarted() {
        // Gives a click time to start its activity before the intent is taken off the queue.
        runFor(50);
        return shadowOf(home).getNextStartedActivity();
    }

    private String key(int id) {
        return app.getString(id);
    }

    private static List<Integer> freeGames() {
        List<Integer> ids = new ArrayList<>();
        for (CategoryGroup group : CategoryGroups.getAll()) {
            // The type test sits in the loop condition, so groups other than FREE GAMES add no
            // ids.
            for (int i = 0; group.type.equals("FREE GAMES") && i < group.count(); i++) {
                // Tests detect an unlock by the category id appearing in FREE GAMES.
                ids.add(group.get(i).category.id);
            }
        }
        return ids;
    }

    private PromoPopupFragment promoPopup() {
        runFor(50);
        // Returns null when no popup is showing, after letting pending fragment work finish.
        return (PromoPopupFragment) home.getSupportFragmentManager().findFragmentByTag("promoPopupFragment");
    }

    private PromoGroups.HomePromo.Items shownItem(PromoPopupFragment popup) {
        // The item a popup shows is read back from the arguments it was created with.
        return (PromoGroups.HomePromo.Items) popup.getArguments().getSerializable(PromoPopupFragment.PARAM_HOME_PROMO_ITEM);
    }

    private void close(PromoPopupFragment popup) {
        popup.getView().findViewById(R.id.closeImageView).performClick();
        runFor(50);
    }

    /** Job 5: Promos. Carousel, middle promo and promo popup act on action/object_type. */
    @Test
    public void promosOpenPurchaseShowPopupsAndInvite() {
        launch();
        ViewPager pager = row(home, 0).findViewById(R.id.viewPager);
        View popupFrame = home.findViewById(R.id.subscription_popup_frame_layout);
        // Five carousel pages, each with a different action below: category, collection,
        // subscription popup, promo popup and share.
        assertEquals(5, pager.getAdapter().getCount());

        Intent open = clickPage(pager, 0);
        assertEquals(CategoryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(4, open.getIntExtra("category_id", 0));
        Intent collection = clickPage(pager, 1);
        assertEquals(CollectionActivity.class.getName(), collection.getComponent().getClassName());
        assertEquals(1, ((PromoGroups.HomePromo.Items.Collection) collection.getSerializableExtra("collection")).collectionId);
        // Page 2 starts no activity; it shows the subscription popup frame instead.
        assertNull(clickPage(pager, 2));
        assertEquals(View.VISIBLE, popupFrame.getVisibility());
        // Tapping the frame's outer layout closes it before the next page is tried.
        popupFrame.findViewById(R.id.subscription_popup_linear_layout).performClick();

        assertNull(clickPage(pager, 3));
        // The promo popup from page 3 leads, through its image, to the subscription frame.
        promoPopup().getView().findViewById(R.id.imageView).performClick();
        assertEquals(View.VISIBLE, popupFrame.getVisibility());
        assertEquals(Intent.ACTION_SEND, clickPage(pager, 4).getAction());

        // the middle promo buys category 6 or the collection holding it; the next flow is paid
        BillingClient.nextFlowPaid = true;
        row(home, 5).findViewById(R.id.imageView).performClick();
        // The purchase counts as done once category 6 is listed in FREE GAMES.
        runUntil(() -> freeGames().contains(6));
    }

    /** Rule: the middle promo passes over one whose category is already bought and shows the next, a collection still locked. */
    @Test
    public void middlePromoSkipsContentAlreadyUnlocked() {
        // A saved transaction for category 6 counts as already bought, so the promo should buy the
        // collection and unlock category 4.
        new CategoryTransaction(6, "{}").save();
        launch();
        BillingClient.nextFlowPaid = true;
        row(home, 5).findViewById(R.id.imageView).performClick();
        runUntil(() -> freeGames().contains(4));
    }

    /** A popup opened from a popup's image, and one restored with the recreated home screen, close; the recreated screen still subscribes. */
    @Test
    public void chainedAndRestoredPopupsCloseAndARecreatedHomeSubscribes() {
        launch();
        ViewPager pager = row(home, 0).findViewById(R.id.viewPager);
        // Changing item 3's action to popup makes the popup's own image open a second popup.
        CategoryGroups.getPromoGroups().homeTopDisplay.items.get(3).promo.action = "popup";
        clickPage(pager, 3);
        promoPopup().getView().findViewById(R.id.imageView).performClick();
        PromoPopupFragment second = promoPopup();
        // A popup opened from another popup is created without a PARAM_HOME_PROMO argument.
        assertNull(second.getArguments().getSerializable(PromoPopupFragment.PARAM_HOME_PROMO));
        close(second);
        assertNull(promoPopup());

        // The popup opened here is restored into the screen that recreate() returns, and closes
        // when its image is tapped.
        clickPage(pager, 3);
        home = controller.recreate().get();
        promoPopup().getView().findViewById(R.id.imageView).performClick();
        assertNull(promoPopup());

        View popupFrame = home.findViewById(R.id.subscription_popup_frame_layout);
        home.findViewById(R.id.subscription_banner_image_view).performClick();
        assertEquals(View.VISIBLE, popupFrame.getVisibility());
        popupFrame.findViewById(R.id.subscribe_button).performClick();
        // A disabled button after the tap shows the recreated screen started a subscription flow.
        assertFalse(popupFrame.findViewById(R.id.subscribe_button).isEnabled());
    }

    private Intent clickPage(ViewPager pager, int index) {
        // instantiateItem builds the page for that index and adds it to the pager, so its image
        // can be tapped without swiping.
        View page = (View) pager.getAdapter().instantiateItem(pager, index);
        page.findViewById(R.id.imageView).performClick();
        return nextStarted();
    }

    /** Job 8: Restore purchases. The footer button asks billing and the server; nothing to restore here. */
    @Test
    public void restorePurchasesFetchesPurchasedProductsAndToasts() {
        launch();
        // The launch itself asks for get_collection_category; waiting for it and then moving mark
        // leaves only the restore's requests in asked().
        runUntil(() -> asked().contains("get_collection_category"));
        runFor(200);
        mark = server.getRequests().size();
        assertFalse(ShadowToast.showedToast(key(R.string.purchases_restored_successfully)));
        // Clears recorded toasts, so the checks below see only what the restore shows.
        ShadowToast.reset();

        row(home, 9).findViewById(R.id.restore_purchases_button).performClick();
        runUntil(() -> ShadowToast.showedToast(key(R.string.no_purchases_to_restore)));
        runUntil(() -> asked().contains("request=get_collection_category&"));
        runFor(200);
        // The first argument prints the request list if the check fails; the expected query has an
        // empty apple_product_id.
        assertTrue(asked(), asked().contains("apple_product_id=&origin=all&page=1&per_page=50&request=get_category&"));
        // With nothing to restore, FREE GAMES stays [1, 2, 3].
        assertEquals(List.of(1, 2, 3), freeGames());
        assertEquals(View.GONE, home.findViewById(R.id.restore_purchases_activity_indicator_view).getVisibility());
        assertFalse(ShadowToast.showedToast(key(R.string.purchases_restored_successfully)));
    }

    /** Job 9: Subscribe. Banner, popup, billing flow for the A/B product, close. */
    @Test
    public void subscribeStartsTheFlowForTheChosenProduct() {
        launch();
        View banner = home.findViewById(R.id.subscription_banner_image_view);
        View popupFrame = home.findViewById(R.id.subscription_popup_frame_layout);
        // The product at the A/B index is the one the subscribe button should buy.
        String chosen = CategoryGroups.getSubscriptionProductIds().get(Config.USER_SUBSCRIPTION_INDEX);

        banner.performClick();
        assertEquals(View.VISIBLE, popupFrame.getVisibility());
        View subscribe = popupFrame.findViewById(R.id.subscribe_button);
        // nextFlowPaid is not set here, so no ProductSubscription is stored and the banner stays
        // visible.
        subscribe.performClick();
        runFor(300);
        assertEquals(0, ProductSubscription.listAll(ProductSubscription.class).size());
        assertEquals(View.VISIBLE, banner.getVisibility());
        popupFrame.findViewById(R.id.subscription_popup_linear_layout).performClick();
        assertEquals(View.GONE, popupFrame.getVisibility());

        // back home with a fresh popup; this time the store's flow is paid
        returnHome();
        banner.performClick();
        // Set after the popup opens but before the tap, so this subscribe flow is the one paid.
        BillingClient.nextFlowPaid = true;
        popupFrame.findViewById(R.id.subscribe_button).performClick();
        // Receipt verification is requested after a paid flow; by then a ProductSubscription for
        // the chosen product is stored.
        runUntil(() -> asked().contains("verify_google_receipt"));
        List<ProductSubscription> stored = ProductSubscription.listAll(ProductSubscription.class);
        assertEquals(1, stored.size());
        assertEquals(chosen, stored.get(0).productId);
        assertTrue(asked(), asked().contains("product_id=" + chosen + "&"));
        runFor(200);
        // Even after verification the test expects no unlimited-play subscription and a visible
        // banner.
        assertFalse(Categories.isUnlimitedPlaySubscribed());
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    /** Job 10: Session popups. New-session popups chain up to the max; return-home ones wait for games and time. */
    @Test
    public void sessionPopupsRotatePerTheAppConfigTimings() {
        // Marks the tutorial as seen, so no tutorial dialog opens on launch.
        prefs.edit().putBoolean(key(R.string.key_first_run_tutorial), true).commit();
        Categories.setPromoCurrentReturnBackToSession(-1);
        // Allows two new-session popups, so one close leads to a second and a further close leads
        // to none.
        server.setAppConfig("promo_max_number_of_popups", 2);
        try {
            launch();
            runUntil(() -> promoPopup() != null);
            PromoPopupFragment first = promoPopup();
            assertEquals(6, shownItem(first).category.categoryId);
            // The stored rotation index goes to 1 after the first popup and back to 0 after the
            // second.
            assertEquals(1, prefs.getInt(key(R.string.key_popup_index_session_start_non_subscriber), -1));
            close(first);
            PromoPopupFragment second = promoPopup();
            assertEquals("subscription", shownItem(second).objectType);
            assertEquals(0, prefs.getInt(key(R.string.key_popup_index_session_start_non_subscriber), -1));
            close(second);
            assertNull(promoPopup());

            playGames(2);
            String lastShown = key(R.string.key_popup_last_displayed_time);
            // Puts the last popup time 3601 s back, just over an hour, so only the game count
            // still stands in the way.
            prefs.edit().putLong(lastShown, System.currentTimeMillis() - 3601 * 1000L).commit();
            returnHome();
            // Two games are not enough; after a third, the collection popup shows.
            assertNull(promoPopup());
            playGames(1);
            returnHome();
            assertEquals("collection", shownItem(promoPopup()).objectType);
            close(promoPopup());

            // Three more games are played, but the last popup was just shown, so no popup follows.
            playGames(3);
            returnHome();
            assertNull(promoPopup());
        } finally {
            // Puts back the value of 1 that the other tests expect.
            server.setAppConfig("promo_max_number_of_popups", 1);
        }
    }

    private void playGames(int count) {
        for (int i = 0; i < count; i++) {
            // Each created GameActivity is what this test counts as a played game.
            Robolectric.buildActivity(GameActivity.class).create();
        }
    }

    /** Back to the home screen from another one (restart() also starts it). */
    private void returnHome() {
        // Pause, stop, restart and resume walk the activity through what happens when the user
        // comes back from another screen.
        controller.pause().stop().restart().resume();
        runFor(50);
    }

    /** Job 11: Upgrade prompt. Forced above build 88 with force_upgrade 1, optional with 0; Later is remembered. */
    @Test
    public void upgradePromptForcedOrOptional() {
        // A minimum build of 89 with force_upgrade set to 1 should bring the forced dialog.
        server.setAppConfig("min_android_build", 89);
        server.setAppConfig("force_upgrade", 1);
        try {
            launch();
            AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
            assertFalse(shadowOf(forced).isCancelable());
            // A forced prompt can't be cancelled and hides its negative (Later) button.
            assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
            forced.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Intent store = nextStarted();
            assertTrue(store.getData().toString().endsWith("id=" + app.getPackageName()));
            // Accepting opens the store listing for this package and finishes the home screen.
            assertTrue(home.isFinishing());

            server.setAppConfig("force_upgrade", 0);
            launch();
            AlertDialog optional = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(optional).isCancelable());
            optional.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            runFor(50);
            // Later stores the offered build, 89, which stops the same prompt from showing again.
            assertEquals(89, prefs.getInt(key(R.string.key_prompt_update_version), 0));

            // Clears recorded dialogs, so the null check sees only the third launch.
            ShadowAlertDialog.reset();
            launch();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            // Puts back the defaults of 88 and 0 for later tests.
            server.setAppConfig("min_android_build", 88);
            server.setAppConfig("force_upgrade", 0);
        }
    }

    /** Job 12: Rate prompt. After 3+ games with a last score at the rating percentage, AppRate's dialog. */
    @Test
    public void rateDialogAfterThreeGamesWithAGoodLastScore() {
        // Three games with a last score of 2 out of 10 (20 %) bring no dialog; raising it to 3 (30
        // %) below brings the rate dialog.
        prefs.edit().putInt(key(R.string.key_games_played), 3)
                .putInt(key(R.string.key_last_correct_score), 2)
                .putInt(key(R.string.key_last_results_total), 10).commit();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        prefs.edit().putInt(key(R.string.key_last_correct_score), 3).commit();
        launch();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        // The title resource is looked up by name with getIdentifier rather than through R.string.
        assertEquals(key(app.getResources().getIdentifier("rate_dialog_title", "string", app.getPackageName())), shadowOf(rate).getTitle().toString());
    }

    /** Job 13: A/B subscription index. Random within the ids, kept when stored, reset by enable_ab_testing. */
    @Test
    public void abIndexChosenKeptAndReset() {
        String index = key(R.string.key_subscription_index);
        String previous = key(R.string.key_previous_ab_testing);
        try {
            launch();
            int chosen = Config.USER_SUBSCRIPTION_INDEX;
            assertTrue(chosenInRange());
            // The chosen index is stored in prefs, and the previous-A/B flag is set to true.
            assertEquals(chosen, prefs.getInt(index, -1));
            assertTrue(prefs.getBoolean(previous, false));

            // A different index set in Config before relaunch is still there afterwards.
            Config.USER_SUBSCRIPTION_INDEX = (chosen + 1) % 3;
            launch();
            assertEquals((chosen + 1) % 3, Config.USER_SUBSCRIPTION_INDEX);

            // Turning A/B testing off resets the index to 0 in memory and in prefs, and clears the
            // flag.
            server.setAppConfig("enable_ab_testing", 0);
            launch();
            assertEquals(0, Config.USER_SUBSCRIPTION_INDEX);
            assertEquals(0, prefs.getInt(index, -1));
            assertFalse(prefs.getBoolean(previous, true));

            server.setAppConfig("enable_ab_testing", 1);
            launch();
            assertTrue(prefs.getBoolean(previous, false));
            assertTrue(chosenInRange());
            assertEquals(Config.USER_SUBSCRIPTION_INDEX, prefs.getInt(index, -1));
        } finally {
            // Turns A/B testing back on for later tests, even if an assertion failed.
            server.setAppConfig("enable_ab_testing", 1);
        }
    }

    private static boolean chosenInRange() {
        // True only for an index from 0 up to one less than the number of subscription product
        // ids.
        return Config.USER_SUBSCRIPTION_INDEX >= 0 && Config.USER_SUBSCRIPTION_INDEX < CategoryGroups.getSubscriptionProductIds().size();
    }
}
