/*
 * Robolectric tests that launch MainActivity, wait until its home list has an adapter, then check
 * rows, tiles, dialogs, started intents and saved records. launch() writes the tutorial-seen flag,
 * builds the activity and stores its controller in a field, which later steps reuse for a rotation
 * or for destroying the screen. tile() waits for a row's grid to bind a view holder, and tiles()
 * reads category ids from those views' transition names. Several tests count server.getRequests()
 * before and after an action to show that no request was added. list, row, runFor, runUntil,
 * prefs, app and server are inherited from AppTestCase.
 */
package com.zenmerel.blebrity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenmerel.blebrity.Models.CategoryGroups;
import com.zenmerel.blebrity.Models.CategoryOrder;
import com.zenmerel.blebrity.Presenters.CategoryActivity;
import com.zenmerel.blebrity.Presenters.ItemTouchHelperAdapter;
import com.zenmerel.blebrity.Presenters.ItemTouchHelperCallback;
import com.zenmerel.blebrity.Presenters.LegalActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen (MainActivity) as the user meets it: launched, loaded from the stand-in server, tapped. */
public class HomeScreenTest extends AppTestCase {

    /** Job 1: Load the home screen. Carousel, the three sections with their tiles, both promos and the footer (offline: Job 14's test). */
    @Test
    public void loadsTheHomeScreenFromGetHome() {
        // Passing true marks the tutorial as seen, so no dialog covers the list.
        MainActivity home = launch(true);

        // Ten rows: the carousel at 0, headers at 1, 3 and 6, their grids at 2, 4 and 7, the
        // promos at 5 and 8, and the footer at 9.
        assertEquals(10, list(home).getAdapter().getItemCount());
        ViewPager carousel = row(home, 0).findViewById(R.id.viewPager);
        assertEquals(View.VISIBLE, carousel.getVisibility());
        assertTrue(carousel.getAdapter().getCount() > 0);
        assertEquals("LIMITED TIME UNLOCKED", header(home, 1));
        // Lists compare category ids in tile order, so an order change fails the check as surely
        // as a missing tile.
        assertEquals(Arrays.asList(5), tiles(home, 2));
        assertEquals("FREE GAMES", header(home, 3));
        assertEquals(Arrays.asList(1, 2, 3), tiles(home, 4));
        assertEquals("PREMIUM GAMES", header(home, 6));
        assertEquals(Arrays.asList(4, 6), tiles(home, 7));
        assertEquals(View.VISIBLE, row(home, 5).getVisibility());
        assertEquals(View.VISIBLE, row(home, 8).getVisibility());
        assertEquals(View.VISIBLE, row(home, 9).findViewById(R.id.restore_purchases_button).getVisibility());

        // turning the phone shows the loaded list and banner again, with no second request
        int requests = server.getRequests().size();
        // Copies the current configuration so that orientation is the only value that changes.
        Configuration landscape = new Configuration(home.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The activity that comes back may be a new instance, so the checks below query turned
        // rather than home.
        MainActivity turned = controller.configurationChange(landscape).visible().get();
        assertEquals(10, list(turned).getAdapter().getItemCount());
        // The banner image arrives asynchronously, so the test polls for a drawable instead of
        // asserting at once.
        runUntil(() -> ((ImageView) turned.findViewById(R.id.subscription_banner_image_view)).getDrawable() != null);
        // An unchanged request count shows the turned screen reused the loaded data rather than
        // asking the server again.
        assertEquals(requests, server.getRequests().size());
    }

    /** Job 2: First-run tutorial. Shown until its close icon is tapped; "How to play" shows it again. */
    @Test
    public void tutorialShowsOnFirstRunUntilClosedAndAgainFromHowToPlay() {
        // Passing false stores false for the first-run key, so the tutorial dialog opens on
        // launch.
        MainActivity home = launch(false);
        DialogFragment tutorial = tutorial(home);
        assertTrue(tutorial.getDialog().isShowing());
        // Back must not dismiss the tutorial; only the close icon does.
        tutorial.getDialog().onBackPressed();
        assertTrue(tutorial.getDialog().isShowing());

        tutorial.getDialog().findViewById(R.id.closeImageView).performClick();
        // The pause lets the dismissal and the preference write finish before they are checked.
        runFor(50);
        assertTrue(prefs.getBoolean(app.getString(R.string.key_first_run_tutorial), false));
        // Once closed, the fragment is gone and the tag lookup returns null.
        assertNull(tutorial(home));

        // Row 9 is the footer, which holds the How to play button.
        row(home, 9).findViewById(R.id.how_to_play_button).performClick();
        runFor(50);
        assertTrue(tutorial(home).getDialog().isShowing());
    }

    /** Job 3: Open a category. Tapping a tile opens CategoryActivity for its id. */
    @Test
    public void tappingATileOpensItsCategory() {
        MainActivity home = launch(true);
        // Row 7 is PREMIUM GAMES with ids [4, 6], so index 1 is category 6.
        tile(home, 7, 1).performClick();

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), started.getComponent().getClassName());
        // Default 0 makes a missing extra fail the check rather than match.
        assertEquals(6, started.getIntExtra("category_id", 0));
        // Building CategoryActivity from the captured intent checks that the id reaches the
        // category screen and selects category 6's description.
        CategoryActivity screen = Robolectric.buildActivity(CategoryActivity.class, started).setup().get();
        assertEquals("Every kind of film.", ((TextView) screen.findViewById(R.id.description_text_view)).getText().toString());
    }

    /** Job 4: Reorder FREE GAMES. A drag two places down shifts the tile; the grid, the saved CategoryOrder rows and the next load agree. */
    @Test
    public void draggingAFreeTileSavesTheOrderForTheNextLoad() {
        MainActivity home = launch(true);
        // Row 4 is the FREE GAMES grid, loaded as [1, 2, 3].
        RecyclerView grid = row(home, 4).findViewById(R.id.recyclerView);
        // onMove is called directly to stand for a drag; moving position 0 to 2 turns [1, 2, 3]
        // into [2, 3, 1].
        new ItemTouchHelperCallback((ItemTouchHelperAdapter) grid.getAdapter())
                .onMove(grid, grid.findViewHolderForAdapterPosition(0), grid.findViewHolderForAdapterPosition(2));
        // Gives the move time to reach the grid and the database before the checks.
        runFor(100);
        assertEquals(Arrays.asList(2, 3, 1), tiles(home, 4));

        List<String> saved = new ArrayList<>();
        // Each saved row is written as id@seq, so [2, 3, 1] must be stored with seq 0, 1 and 2.
        for (CategoryOrder row : CategoryOrder.listAll(CategoryOrder.class)) {
            saved.add(row.categoryId + "@" + row.seq);
        }
        assertEquals(Arrays.asList("2@0", "3@1", "1@2"), saved);

        // a drag in another section keeps the FREE GAMES order
        RecyclerView unlocked = row(home, 2).findViewById(R.id.recyclerView);
        // The unlocked grid may not have bound its first holder yet, and onMove needs a non-null
        // holder.
        runUntil(() -> unlocked.findViewHolderForAdapterPosition(0) != null);
        // A move from position 0 to 0 in LIMITED TIME UNLOCKED; the relaunch below still expects
        // FREE GAMES as [2, 3, 1].
        new ItemTouchHelperCallback((ItemTouchHelperAdapter) unlocked.getAdapter())
                .onMove(unlocked, unlocked.findViewHolderForAdapterPosition(0), unlocked.findViewHolderForAdapterPosition(0));

        // closing the screen stops the carousel's timer: a cancelled Timer takes no more tasks
        Timer carousel = ReflectionHelpers.getField(list(home).getAdapter(), "timerTop");
        controller.pause().stop().destroy();
        // Timer.schedule throws IllegalStateException once the timer is cancelled, so this throw
        // proves destroy cancelled it.
        assertThrows(IllegalStateException.class, () -> carousel.schedule(new TimerTask() {
            public void run() { }
        }, 0));
        // With the loaded groups removed before relaunch, the expected [2, 3, 1] checks the order
        // applied on a fresh load.
        CategoryGroups.removeAll();
        assertEquals(Arrays.asList(2, 3, 1), tiles(launch(true), 4));
    }

    /** Job 6: Invite friends. The footer button shares the invite text. */
    @Test
    public void inviteFriendsSharesTheInviteText() {
        MainActivity home = launch(true);
        // Row 9 is the footer, which holds the invite button.
        row(home, 9).findViewById(R.id.invite_friends_button).performClick();

        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Only a phrase is matched, so the rest of the invite text can vary.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("invited to play BLeBRiTY"));
    }

    /** Job 7: Legal. Footer opens LegalActivity; links open their URLs; 5 taps on logo / version open customer service / debug. */
    @Test
    public void legalScreenOpensLinksAndHiddenScreens() {
        MainActivity home = launch(true);
        // The footer's legal button should start LegalActivity, captured here and then built from
        // its intent.
        row(home, 9).findViewById(R.id.legal_button).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(LegalActivity.class.getName(), intent.getComponent().getClassName());
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class, intent).setup().get();

        legal.findViewById(R.id.terms_url_text_view).performClick();
        // Each link starts an intent whose data string equals the URL resource.
        assertEquals(app.getString(R.string.legal_terms_url), shadowOf(legal).getNextStartedActivity().getDataString());
        legal.findViewById(R.id.privacy_url_text_view).performClick();
        assertEquals(app.getString(R.string.legal_privacy_url), shadowOf(legal).getNextStartedActivity().getDataString());
        // afterTaps also asserts that the first four taps start nothing.
        assertEquals(CustomerServiceActivity.class.getName(), afterTaps(legal, R.id.logo_image_view));
        assertEquals(DebugActivity.class.getName(), afterTaps(legal, R.id.version_text_view));
    }

    /** Job 14: Reconnect. Offline: "no internet" toast, nothing loaded; a connectivity change then loads, once. */
    @Test
    public void connectivityChangeLoadsTheHomeScreenWhenNothingIsLoaded() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Saves the current network so it can be restored later to simulate reconnecting.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network is how the shadow reports being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        int requests = server.getRequests().size();

        // launch() is not used because it waits for an adapter, which never appears offline.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // There is nothing to wait for while offline, so the test runs a fixed 300 ms and then
        // checks the toast.
        runFor(300);
        assertEquals(app.getString(R.string.error_no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(list(home).getAdapter());
        assertEquals(0, CategoryGroups.count());
        // An unchanged count shows the offline launch made no request.
        assertEquals(requests, server.getRequests().size());

        shadowOf(cm).setActiveNetworkInfo(online);
        // MainActivity should react to this broadcast by loading, now that a network is active.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runUntil(() -> list(home).getAdapter() != null);
        assertEquals(Arrays.asList(1, 2, 3), tiles(home, 4));
        // A second broadcast after the data has loaded; exactly one get_home request since the
        // saved count shows it did not load again.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runFor(300);
        assertEquals(1, server.getRequests().subList(requests, server.getRequests().size()).stream()
                .filter(r -> r.contains("request=get_home")).count());
    }

    /** A load the server fails leaves nothing loaded, so the next connectivity change loads the home screen. */
    @Test
    public void connectivityChangeLoadsTheHomeScreenAfterAFailedLoad() throws IOException {
        // A one-element array lets the lambda hand the activity back, since a lambda cannot assign
        // a local variable.
        MainActivity[] home = new MainActivity[1];
        // The launch runs inside the block, so its home request gets the null answer; the
        // broadcast below comes after the block has returned.
        whileServerAnswers(null, () -> {
            home[0] = Robolectric.buildActivity(MainActivity.class).setup().get();
            runFor(300);
        });
        assertNull(list(home[0]).getAdapter());

        // The network was never switched off, so this broadcast alone should retry the load.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runUntil(() -> list(home[0]).getAdapter() != null);
        assertEquals(Arrays.asList(1, 2, 3), tiles(home[0], 4));
    }

    /** Job 15: Deep-linked category. The stored id opens its category once the home screen has loaded, then is cleared. */
    @Test
    public void deepLinkedCategoryOpensOnceDataIsLoaded() {
        // commit writes synchronously, so the id is stored before MainActivity starts.
        prefs.edit().putInt(app.getString(R.string.key_deep_linked_category), 5).commit();
        MainActivity home = launch(true);

        // launch() returns only after the list has loaded, so the category intent must already
        // have been started.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(5, started.getIntExtra("category_id", 0));
        // The key must be removed, not just zeroed, so the link opens only once.
        assertFalse(prefs.contains(app.getString(R.string.key_deep_linked_category)));
    }

    /**
     * Set by each launch(); the rotation and destroy steps act on the most recently launched
     * screen.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity launch(boolean tutorialSeen) {
        // commit rather than apply, so onCreate reads the flag as written.
        prefs.edit().putBoolean(app.getString(R.string.key_first_run_tutorial), tutorialSeen).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        // The test treats a non-null list adapter as the signal that the home data has loaded.
        runUntil(() -> list(home).getAdapter() != null);
        return home;
    }

    private static String header(MainActivity home, int position) {
        return ((TextView) row(home, position).findViewById(R.id.headerTextView)).getText().toString();
    }

    private static View tile(MainActivity home, int position, int index) {
        RecyclerView grid = row(home, position).findViewById(R.id.recyclerView);
        // RecyclerView binds holders lazily, so this polls until the holder at index exists rather
        // than returning null.
        runUntil(() -> grid.findViewHolderForAdapterPosition(index) != null);
        return grid.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Category ids of a grid row's tiles, as their transition names show them. */
    private static List<Integer> tiles(MainActivity home, int position) {
        RecyclerView grid = row(home, position).findViewById(R.id.recyclerView);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            String name = tile(home, position, i).getTransitionName();
            // Keeps the text after the last underscore as the id, so a name ending in _6 gives 6.
            ids.add(Integer.valueOf(name.substring(name.lastIndexOf('_') + 1)));
        }
        return ids;
    }

    private static DialogFragment tutorial(MainActivity home) {
        // Returns null when no tutorial fragment is attached, which the tutorial test relies on.
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("tutorial_video_fragment");
    }

    /** Taps the view four times (nothing opens), then a fifth; returns the class it opens. */
    private static String afterTaps(LegalActivity legal, int id) {
        for (int i = 0; i < 4; i++) {
            legal.findViewById(id).performClick();
        }
        // getNextStartedActivity removes the intent it returns, so null here means none of the
        // four taps started anything.
        assertNull(shadowOf(legal).getNextStartedActivity());
        legal.findViewById(id).performClick();
        return shadowOf(legal).getNextStartedActivity().getComponent().getClassName();
    }
}
