/*
 * Robolectric tests that drive CategoryActivity and CollectionActivity and check when each shows
 * Buy or Play. The helpers open and openCollection build a screen from an intent carrying
 * category_id or a collection, then poll with runUntil until the title, grid and prices are
 * filled. assertLocked reads the locked state from the button label and from whether the price and
 * subscription views are shown. Unlocking comes from saved CategoryTransaction and
 * ProductSubscription records or from a purchase, whose outcome is set by the static
 * BillingClient.nextFlowPaid. That flag is reset after every test, and the subscription index is
 * set before every test.
 */
package com.zenmerel.blebrity.Presenters;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.zenmerel.blebrity.AppTestCase;
import com.zenmerel.blebrity.Models.CategoryGroups;
import com.zenmerel.blebrity.Models.CategoryResult;
import com.zenmerel.blebrity.Models.CategoryTransaction;
import com.zenmerel.blebrity.Models.Config;
import com.zenmerel.blebrity.Models.Game;
import com.zenmerel.blebrity.Models.ProductSubscription;
import com.zenmerel.blebrity.Models.PromoGroups;
import com.zenmerel.blebrity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The category and collection screens against the stand-in server and the unpaid billing stand-in. */
public class CategoryScreenTest extends AppTestCase {
    /**
     * Runs before every test because the screens read this static field when showing the subscribe
     * price, and each "$4.99/mo." assertion depends on it.
     */
    @Before
    public void chooseSubscription() {
        Config.USER_SUBSCRIPTION_INDEX = 1; // the home screen's A/B choice: blebrity_sub_monthly, $4.99
    }

    /**
     * nextFlowPaid is a static flag, so a test that turns it on would otherwise leave every later
     * Buy or subscribe flow paid.
     */
    @After
    public void unpaidStore() {
        BillingClient.nextFlowPaid = false;
    }

    /** Job 16: Category screen. Opened before data is loaded it loads first, then shows the category; 120 s shows "2 min" and the round lasts 120 s. */
    @Test
    public void categoryScreenLoadsThenShowsTheCategory() {
        // Saved before the screen opens so that loading it finds the score; the 9 is what the
        // screen shows as "High score: 9".
        new CategoryResult(3, 4, 9).save();
        // loaded is false, so the home data is not fetched first; the screen has to load it itself
        // before open sees a title.
        CategoryActivity screen = open(3, false);
        assertEquals("Party", text(screen, R.id.category_type_text_view));
        assertEquals("Sports", text(screen, R.id.title_text_view).trim());
        assertEquals("Name the game.", text(screen, R.id.description_text_view));
        assertEquals("High score: 9", text(screen, R.id.high_score_text_view));
        // The spinner shows the category's 120 s duration in minutes, giving "2 min".
        assertEquals("2 min", ((Spinner) screen.findViewById(R.id.duration_spinner)).getSelectedItem());
        assertLocked(screen, false);
        // The image arrives after the text, so the test polls until the ImageView has a drawable.
        runUntil(() -> ((ImageView) screen.findViewById(R.id.category_image_view)).getDrawable() != null);

        screen.findViewById(R.id.play_button).performClick();
        // roundLength starts GameActivity from the captured intent and returns Game.getTime, which
        // should match the 2 min shown in the spinner.
        assertEquals(120, roundLength(shadowOf(screen).getNextStartedActivity()));
    }

    /** Job 17: Play / buy / subscribe. Play starts the game; Buy runs the unpaid flow; the subscribe layout shows the popup; terms/privacy open URLs. */
    @Test
    public void playStartsTheGameAndBuyOrSubscribeOffersTheStore() {
        // Category 1 is opened with the home data loaded and is unlocked, so Play starts
        // GameActivity at once with its id.
        CategoryActivity free = open(1, true);
        free.findViewById(R.id.play_button).performClick();
        Intent game = shadowOf(free).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(1, game.getIntExtra("category_id", 0));

        // Category 4 is opened without the home data and is expected to be locked and priced.
        CategoryActivity premium = open(4, false);
        assertLocked(premium, true);
        assertEquals("$0.99", text(premium, R.id.price_text_view));
        assertEquals("$4.99/mo.", text(premium, R.id.subscribePriceTextView));
        // With nextFlowPaid false, the flow ends unpaid: no game starts and the screen stays on
        // Buy.
        buyUnpaid(premium);
        assertNull(shadowOf(premium).getNextStartedActivity());
        assertLocked(premium, true);

        premium.findViewById(R.id.subscribe_layout).performClick();
        assertEquals(View.VISIBLE, premium.findViewById(R.id.subscription_popup_frame_layout).getVisibility());
        assertOpensUrls(premium);
    }

    /** Job 18: Replay. The results screen's Replay returns to the category, which starts the same game again. */
    @Test
    public void replayOnTheResultsScreenPlaysTheCategoryAgain() {
        CategoryActivity screen = open(2, true);
        screen.findViewById(R.id.play_button).performClick();
        // The game is started for a result, so it is taken from the for-result queue and its
        // intent is replayed below.
        ShadowActivity.IntentForResult game = shadowOf(screen).getNextStartedActivityForResult();

        // Built with no intent; only its Replay button is needed.
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class).setup().get();
        results.findViewById(R.id.replay_button).performClick();
        assertTrue(results.isFinishing());
        // Hands a cancelled result back to the category screen, which is what makes it start the
        // same game again.
        shadowOf(screen).receiveResult(game.intent, Activity.RESULT_CANCELED, null);

        ShadowActivity.IntentForResult again = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(GameActivity.class.getName(), again.intent.getComponent().getClassName());
        assertEquals(2, again.intent.getIntExtra("category_id", 0));
        // The restarted game uses request code 1, with the same category 2 as the first one.
        assertEquals(1, again.requestCode);
        // The default passed is true, so this passes only if the replay key was written as false.
        assertFalse(prefs.getBoolean(app.getString(R.string.key_replay_category), true));
    }

    /** Job 19: Collection screen. Name, description and grid from get_collection_category, locked, buy unpaid, subscribe popup, a paid buy unlocks and Play closes. */
    @Test
    public void collectionScreenShowsItsCategoriesAndSellsThem() {
        // Earlier requests stay in the list, so only the requests made after this index are
        // searched.
        int before = server.getRequests().size();
        CollectionActivity screen = openCollection(true);
        assertTrue(server.getRequests().subList(before, server.getRequests().size()).stream()
                .anyMatch(r -> r.contains("request=get_collection_category") && r.contains("collection_id=1")));
        assertEquals("Culture Pack", text(screen, R.id.collection_name_text_view));
        assertEquals("Instruments and movie genres together.", text(screen, R.id.collection_description_text_view));
        // The collection's grid holds its two categories.
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertLocked(screen, true);
        assertEquals("$2.99", text(screen, R.id.price_text_view));
        assertEquals("$4.99/mo.", text(screen, R.id.subscribePriceTextView));
        buyUnpaid(screen);
        assertLocked(screen, true);
        screen.findViewById(R.id.subscribe_layout).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.subscription_popup_frame_layout).getVisibility());

        // A paid Buy should store one CategoryTransaction for each of the two categories; the test
        // waits for both before checking the unlock.
        BillingClient.nextFlowPaid = true;
        screen.findViewById(R.id.play_button).performClick();
        runUntil(() -> CategoryTransaction.listAll(CategoryTransaction.class).size() == 2);
        assertLocked(screen, false);
        // Once unlocked, Play closes the collection screen instead of starting a purchase.
        screen.findViewById(R.id.play_button).performClick();
        assertTrue(screen.isFinishing());
    }

    /** Category and collection screens recreated (a configuration change) still run the subscribe button of their popup. */
    @Test
    public void recreatedScreensStillSubscribe() {
        // Home data is loaded first so the recreated category screen has its category.
        loadHome();
        Intent intent = new Intent(app, CategoryActivity.class).putExtra("category_id", 4);
        assertSubscribes(Robolectric.buildActivity(CategoryActivity.class, intent).setup().recreate().get());
        // The collection intent is taken from a screen opened normally, so it carries the same
        // collection extra.
        intent = openCollection(true).getIntent();
        assertSubscribes(Robolectric.buildActivity(CollectionActivity.class, intent).setup().recreate().get());
    }

    /**
     * The subscribe button turning disabled after a click shows that the recreated screen's popup
     * still reaches its click handler.
     */
    private static void assertSubscribes(Activity screen) {
        screen.findViewById(R.id.subscribe_layout).performClick();
        screen.findViewById(R.id.subscribe_button).performClick();
        assertFalse(screen.findViewById(R.id.subscribe_button).isEnabled());
    }

    /** Rule: a premium category opens unlocked inside its unlock window, once bought, or for a subscriber. */
    @Test
    public void premiumCategoryIsUnlockedByItsWindowAPurchaseOrASubscription() {
        // Category 5 is unlocked even without the home data, while category 4 stays locked even
        // with it, until a transaction for 4 is saved.
        assertLocked(open(5, false), false);
        assertLocked(open(4, true), true);
        new CategoryTransaction(4, "{}").save();
        assertLocked(open(4, true), false);
        // A current subscription record unlocks category 6 without any purchase.
        subscribe();
        assertLocked(open(6, true), false);
    }

    /** Rule: a paid purchase stores the category as bought, unlocks the screen and starts its game. */
    @Test
    public void paidPurchaseUnlocksThePremiumCategoryAndPlaysIt() {
        CategoryActivity screen = open(4, false);
        BillingClient.nextFlowPaid = true;
        screen.findViewById(R.id.play_button).performClick();
        // The purchase finishes later, so the test polls with peek, which leaves the intent in
        // place for getNextStartedActivity to read.
        runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(4, shadowOf(screen).getNextStartedActivity().getIntExtra("category_id", 0));
        // The bought category now has a stored transaction.
        assertNotNull(CategoryGroups.getWithCategoryId(4).category.retrieveTransaction());
        assertLocked(screen, false);
    }

    /** Rule: a paid subscription the receipt service rejects hides the indicator and leaves the category locked. */
    @Test
    public void rejectedSubscriptionLeavesTheCategoryLocked() {
        CategoryActivity screen = open(4, false);
        int before = server.getRequests().size();
        BillingClient.nextFlowPaid = true;
        screen.findViewById(R.id.subscribe_layout).performClick();
        screen.findViewById(R.id.subscribe_button).performClick();
        // Waits until the receipt check for the monthly product has been sent, then until the
        // indicator is hidden, before checking that the screen is still locked.
        runUntil(() -> server.getRequests().subList(before, server.getRequests().size()).stream()
                .anyMatch(r -> r.contains("verify_google_receipt") && r.contains("blebrity_sub_monthly")));
        runUntil(() -> screen.findViewById(R.id.buy_activity_indicator_view).getVisibility() == View.GONE);
        assertLocked(screen, true);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** Rule: the duration picked in the spinner becomes the category's game length. */
    @Test
    public void chosenDurationSetsTheGameLength() {
        CategoryActivity screen = open(1, true);
        Spinner spinner = screen.findViewById(R.id.duration_spinner);
        // Category 1 starts at "1 min"; selecting index 2 should store 180 s as its duration.
        assertEquals("1 min", spinner.getSelectedItem());
        spinner.setSelection(2);
        runUntil(() -> CategoryGroups.getWithCategoryId(1).category.gameDuration == 180);
    }

    /** Rule: a collection stays locked while any of its categories is locked; a subscriber gets Play. */
    @Test
    public void collectionIsLockedUntilEveryCategoryIsUnlocked() {
        // A purchase of category 4 alone leaves the collection locked, because another of its
        // categories is still locked.
        new CategoryTransaction(4, "{}").save();
        assertLocked(openCollection(true), true);
        subscribe();
        // locked is false, so openCollection does not wait for prices, which a subscriber's screen
        // does not show.
        assertLocked(openCollection(false), false);
    }

    /** Opens the category screen as a home tile does; loaded: the home data first; waits for the title (and a locked one's price). */
    private CategoryActivity open(int categoryId, boolean loaded) {
        if (loaded) loadHome();
        Intent intent = new Intent(app, CategoryActivity.class).putExtra("category_id", categoryId);
        CategoryActivity screen = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        // A non-empty title means the category data has been loaded.
        runUntil(() -> text(screen, R.id.title_text_view).length() > 0);
        awaitPrice(screen);
        return screen;
    }

    /** Opens the collection screen as the home promo does, with the collection of the home data. */
    private CollectionActivity openCollection(boolean locked) {
        loadHome();
        PromoGroups.HomePromo.Items.Collection collection = null;
        // If several items are collections, the last one is used; if none is, a null extra is
        // passed.
        for (PromoGroups.HomePromo.Items item : CategoryGroups.getPromoGroups().homeTop.items) {
            if ("collection".equals(item.objectType)) collection = item.collection;
        }
        Intent intent = new Intent(app, CollectionActivity.class).putExtra("collection", collection);
        CollectionActivity screen = Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
        // The adapter is set only once the collection's categories have been fetched.
        runUntil(() -> ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter() != null);
        if (locked) awaitPrice(screen);
        return screen;
    }

    private static void awaitPrice(Activity screen) {
        // Prices are shown only on a locked screen, so they are waited for only when the price
        // view is visible.
        if (screen.findViewById(R.id.price_text_view).getVisibility() == View.VISIBLE) {
            runUntil(() -> text(screen, R.id.price_text_view).length() > 0 && text(screen, R.id.subscribePriceTextView).length() > 0);
        }
    }

    private void subscribe() {
        // The expiry is in seconds, one hour ahead: 1,000,000 ms gives 1000 + 3600 = 4600.
        new ProductSubscription("blebrity_sub_monthly_basic", System.currentTimeMillis() / 1000 + 3600, "token").save();
    }

    /** The round's clock once GameActivity (with an accelerometer) has its terms. */
    private int roundLength(Intent game) {
        // GameActivity needs an accelerometer, so one is added before the activity is created;
        // create alone is enough for Game to pick up its terms.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Robolectric.buildActivity(GameActivity.class, game).create();
        // Game holds the round in static state, so the test polls until its category is set and
        // then reads the time.
        runUntil(() -> Game.getCategory() != null);
        return Game.getTime();
    }

    private static void buyUnpaid(Activity screen) {
        View indicator = screen.findViewById(R.id.buy_activity_indicator_view);
        screen.findViewById(R.id.play_button).performClick();
        // The indicator is shown while the flow runs and hidden when it ends; both states are
        // checked.
        assertEquals(View.VISIBLE, indicator.getVisibility());
        runUntil(() -> indicator.getVisibility() == View.GONE);
    }

    private static void assertOpensUrls(Activity screen) {
        // The two arrays are paired by index: each button must open the URL at the same position.
        int[] buttons = {R.id.terms_button, R.id.privacy_button};
        int[] urls = {R.string.legal_terms_url, R.string.legal_privacy_url};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            Intent view = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(screen.getString(urls[i]), view.getDataString());
        }
    }

    private static void assertLocked(Activity screen, boolean locked) {
        // A locked screen shows Buy with the price and subscription views shown; an unlocked one
        // shows Play with both views gone.
        assertEquals(locked ? "Buy" : "Play", text(screen, R.id.play_button));
        int visibility = locked ? View.VISIBLE : View.GONE;
        assertEquals(visibility, screen.findViewById(R.id.price_text_view).getVisibility());
        assertEquals(visibility, screen.findViewById(R.id.subscription_linear_layout).getVisibility());
    }
}
