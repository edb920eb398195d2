/*
 * Opens the debug, customer service and how-to-play screens in Robolectric and checks their text,
 * their taps and what those taps store. It also covers the free-trial popup hosted in
 * CategoryActivity and the CategoryGroupsAdapter list, laid out in a bare activity. The debug
 * flags in Config are static and several tests set them, so restoreDebugFlags clears them after
 * each test; otherwise a later test would inherit dev or subscribed state. The tap helper clicks a
 * view and then reads its label, which is how each toggle's new state is checked.
 */
package com.zenmerel.blebrity;

import android.content.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmerel.blebrity.Models.Categories;
import com.zenmerel.blebrity.Models.Category;
import com.zenmerel.blebrity.Models.CategoryGroups;
import com.zenmerel.blebrity.Models.CategoryOrder;
import com.zenmerel.blebrity.Models.Config;
import com.zenmerel.blebrity.Models.ProductSubscription;
import com.zenmerel.blebrity.Presenters.CategoryActivity;
import com.zenmerel.blebrity.Presenters.CategoryGroupsAdapter;
import com.zenmerel.blebrity.Presenters.HowToPlayActivity;
import com.zenmerel.blebrity.Presenters.ItemTouchHelperCallback;
import com.zenmerel.blebrity.Presenters.SubscriptionFreeTrialPopupFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The debug, customer service and how-to-play screens, the free-trial popup and the sectioned category list. */
public class OtherScreensTest extends AppTestCase {
    @After
    public void restoreDebugFlags() {
        Config.IS_DEV = false;
        Config.IS_USING_DEBUG_SUBSCRIPTION = false;
        Config.IS_DEBUG_SUBSCRIPTION_SUBSCRIBED = false;
    }

    /** Job 24: Debug screen. Products and status, FCM token (stand-in fails: text kept) copied on tap, environment and dev-only debug-subscription toggles, A/B index cycling. */
    @Test
    public void debugScreenShowsSubscriptionsAndTogglesTheDebugFlags() {
        // Home data comes first so the debug screen knows the subscription ids; the saved row is
        // then listed as a subscription.
        loadHome();
        new ProductSubscription("blebrity_sub_monthly_plus", 1893499200L, "token").save();
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        runFor(100);
        assertTrue(text(debug, R.id.subscriptionProductsTextView).startsWith("Subscription Products: blebrity_sub_monthly_plus 2030 "));
        assertEquals("Is Currently Subscribed: true", text(debug, R.id.isCurrentlySubscribedTextView));
        assertEquals("", text(debug, R.id.fcmTokenTextView));
        debug.findViewById(R.id.fcmTokenTextView).performClick();
        // A tap copies the token text under the label Copied Text, even though that text is empty.
        assertEquals("Copied Text", app.getSystemService(ClipboardManager.class).getPrimaryClip().getDescription().getLabel());

        // The view is GONE, but performClick still runs a view's click handler whatever its
        // visibility, so the taps below work regardless.
        assertEquals(View.GONE, debug.findViewById(R.id.enableUsingDebugSubscriptionButton).getVisibility());
        assertEquals("ENVIRONMENT: QA", tap(debug, R.id.environmentButton));
        assertTrue(prefs.getBoolean(app.getString(R.string.key_environment), false));
        assertEquals(View.GONE, debug.findViewById(R.id.manualSetSubscriptionStatusButton).getVisibility());
        // Stored subscriptions are deleted so that the subscribed result below can come only from
        // the debug flags.
        ProductSubscription.deleteAll(ProductSubscription.class);
        assertFalse(Categories.isUnlimitedPlaySubscribed());
        assertEquals("Using Debug Subscription: YES", tap(debug, R.id.enableUsingDebugSubscriptionButton));
        assertEquals("Debug Subscription Status: SUBSCRIBED", tap(debug, R.id.manualSetSubscriptionStatusButton));
        assertTrue(Categories.isUnlimitedPlaySubscribed());

        // Successive taps cycle the index through 0, 1 and 2, then to the reset choice.
        for (String index : new String[] {"0", "1", "2", "RESET FOR RANDOM"}) {
            assertEquals("Subscription A/B Test Index: " + index, tap(debug, R.id.subscriptionIndexButton));
        }
        // Reset stores -1 in both Config and prefs; the default 5 shows that -1 was actually
        // written.
        assertEquals(-1, Config.USER_SUBSCRIPTION_INDEX);
        assertEquals(-1, prefs.getInt(app.getString(R.string.key_subscription_index), 5));
    }

    /** Rule: the debug subscription decides the subscription state only in the dev environment. */
    @Test
    public void debugSubscriptionCountsOnlyInDev() {
        Config.IS_USING_DEBUG_SUBSCRIPTION = true;
        Config.IS_DEBUG_SUBSCRIPTION_SUBSCRIBED = true;
        // Both debug flags say subscribed, but while IS_DEV is false they are ignored.
        assertFalse(Categories.isUnlimitedPlaySubscribed());
        Config.IS_DEV = true;
        assertTrue(Categories.isUnlimitedPlaySubscribed());
    }

    /** Job 25: Customer service. Shows "UUID: " and the install's UUID, the same after the app starts again. */
    @Test
    public void customerServiceShowsTheInstallsUuid() {
        String shown = text(Robolectric.buildActivity(CustomerServiceActivity.class).setup().get(), R.id.uuidTextView);
        assertTrue(shown.startsWith("UUID: "));
        // UUID.fromString throws when the rest of the label is not a valid UUID, which fails the
        // test.
        UUID.fromString(shown.substring("UUID: ".length()));
        // Runs the application start again on the same storage; the second screen must show
        // exactly the same string.
        app.onCreate();
        assertEquals(shown, text(Robolectric.buildActivity(CustomerServiceActivity.class).setup().get(), R.id.uuidTextView));
    }

    /** Job 26: How to play. HowToPlayActivity opens with the instructions. */
    @Test
    public void howToPlayOpens() {
        ViewGroup content = Robolectric.buildActivity(HowToPlayActivity.class).setup().get().findViewById(android.R.id.content);
        // The instructions are found by position: the first child of the layout's root view.
        TextView instructions = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(app.getString(R.string.how_to_play_text), instructions.getText().toString());
    }

    /** Job 26: Free-trial popup. In CategoryActivity (its interface) a tap on the popup or its panel closes it. */
    @Test
    public void freeTrialPopupClosesOnATap() {
        CategoryActivity host = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        View frame = host.findViewById(R.id.subscription_popup_frame_layout);
        // commitNow attaches the popup immediately, so its view exists for the lookups that
        // follow.
        host.getFragmentManager().beginTransaction()
                .replace(R.id.subscription_popup_frame_layout, SubscriptionFreeTrialPopupFragment.newInstance()).commitNow();
        View popup = ((ViewGroup) frame).getChildAt(0);
        for (View target : new View[] {popup, popup.findViewById(R.id.subscription_popup_linear_layout)}) {
            // The frame is made visible before each click, so each click is checked on its own.
            frame.setVisibility(View.VISIBLE);
            target.performClick();
            assertEquals(View.GONE, frame.getVisibility());
        }
    }

    /** Job 26: Sectioned category list. Headers, tiles and footer buttons of the home data; a tap opens; a drag reorders and is saved; a swipe dismisses. */
    @Test
    public void sectionedCategoryListShowsOpensAndReorders() {
        loadHome();
        List<String> events = new ArrayList<>();
        // A plain AppCompatActivity hosts the list, so only the adapter and its listener are
        // exercised.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        CategoryGroupsAdapter adapter = new CategoryGroupsAdapter(host, new CategoryGroupsAdapter.OnEventListener() {
            public void onClick(View view, Category category) { events.add("open " + category.id); }
            public void onHowToPlayButtonClick() { events.add("how to play"); }
            public void onLegalButtonClick() { events.add("legal"); }
            public void onRestorePurchasesButtonClick() { events.add("restore"); }
        }, null);
        // With footers on, each group ends in a footer row that holds the how-to-play, legal and
        // restore buttons.
        adapter.shouldShowFooters(true);
        list.setAdapter(adapter);
        host.setContentView(list);
        // An exact 480 by 20000 size lays out every row at once, so each position has a view
        // holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);

        // FREE GAMES 1-3 at 0-4, PREMIUM GAMES 4 and 6 at 5-8, LIMITED TIME UNLOCKED 5 at 9-11.
        assertEquals(12, adapter.getItemCount());
        assertEquals("FREE GAMES", text(row(list, 0), R.id.title_text_view));
        assertEquals("PREMIUM GAMES", text(row(list, 5), R.id.title_text_view));
        assertEquals("LIMITED TIME UNLOCKED", text(row(list, 9), R.id.title_text_view));
        // Row 4 is the FREE GAMES footer and hides its legal button; row 11 is the last footer,
        // where all three buttons are tapped.
        assertEquals(View.GONE, row(list, 4).findViewById(R.id.legal_button).getVisibility());
        for (int id : new int[] {R.id.how_to_play_button, R.id.legal_button, R.id.restore_purchases_button}) {
            row(list, 11).findViewById(id).performClick();
        }
        // Row 7 is category 6, the second premium tile; row 10 is category 5, the only unlocked
        // tile.
        row(list, 7).performClick();
        row(list, 10).performClick();
        assertEquals(List.of("how to play", "legal", "restore", "open 6", "open 5"), events);

        // Moving position 1 to 3 turns the free tiles 1, 2, 3 into 2, 3, 1; the relayout rebinds
        // the rows, so row 1 now opens category 2.
        new ItemTouchHelperCallback(adapter).onMove(list, list.findViewHolderForAdapterPosition(1), list.findViewHolderForAdapterPosition(3));
        list.layout(0, 0, 480, 20000);
        row(list, 1).performClick();
        assertEquals("open 2", events.get(events.size() - 1));
        // The drag saved one CategoryOrder row for each of the three free tiles.
        assertEquals(3, CategoryOrder.listAll(CategoryOrder.class).size());
        // a swipe on the first tile dismisses that tile
        new ItemTouchHelperCallback(adapter).onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.END);
        assertEquals(3, CategoryGroups.getWithType("FREE GAMES", 0).category.id);
        list.setAdapter(null);
        // After the reload, the saved order 2, 3, 1 returns, with category 2 back in first place.
        loadHome();
        assertEquals(2, CategoryGroups.getWithType("FREE GAMES", 0).category.id);
        assertEquals(1, CategoryGroups.getWithType("FREE GAMES", 2).category.id);
    }

    private static View row(RecyclerView list, int position) {
        // Only laid-out positions have a holder; any other position returns null, and reading
        // itemView then throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String tap(android.app.Activity screen, int id) {
        // The click runs first, so the label returned is the one the click handler set.
        screen.findViewById(id).performClick();
        return text(screen, id);
    }

    private static String text(View root, int id) {
        // The id must name a TextView under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
