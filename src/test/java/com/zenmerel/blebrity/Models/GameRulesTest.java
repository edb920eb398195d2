package com.zenmerel.blebrity.Models;


import com.zenmerel.blebrity.AppTestCase;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules a round rests on: which terms come first and how they page in (CategoryTerms against
 * the server), the round's clock and answers (Game) and the request and clock strings (Utils).
 */
public class GameRulesTest extends AppTestCase {
    private final List<String> events = new ArrayList<>();
    /** Where this test's requests start: the server serves the whole run. */
    private int firstRequest;

    @Before
    public void homeIsLoaded() {
        firstRequest = server.getRequests().size();
        loadHome();
    }

    /** A page comes least played first; a term never seen gets a row at its category's lowest count, and each answer counts a play. */
    @Test
    public void termsComeLeastPlayedFirstAndEachAnswerCountsAPlay() {
        new CategoryTermData(101, 1, 3).save();
        new CategoryTermData(102, 1, 1).save();
        new CategoryTermData(201, 2, 0).save();
        load(1);
        assertEquals(101, CategoryTerms.get(9).id);
        for (int i = 0; i < 9; i++) {
            assertEquals(1, CategoryTerms.get(i).playCount);
        }
        assertEquals(1, played(110));

        Game.add(new GameResult(102, "Elephant", true, 4));
        assertEquals(2, played(102));
        CategoryTerms.removeAll();
        load(1);
        assertEquals(Arrays.asList(102, 101), Arrays.asList(CategoryTerms.get(8).id, CategoryTerms.get(9).id));
    }

    /** Terms come a page at a time: loadMore asks for the next page (once, however often it is called meanwhile) up to the last, then answers onNoResults without asking. */
    @Test
    public void loadMorePagesUpToTheLastPage() {
        load(3);
        assertEquals(10, CategoryTerms.count());

        CategoryTerms.CategoryTermsCompletionInterface completion = recorder();
        CategoryTerms.loadMore(completion);
        CategoryTerms.loadMore(completion);
        runUntil(() -> CategoryTerms.count() == 12);
        assertEquals(1, requests("&page=2&"));
        CategoryTerms.loadMore(completion);
        assertEquals(Arrays.asList("success", "none"), events);
        for (int id = 301; id <= 312; id++) {
            assertEquals(id, CategoryTerms.getWithId(id).id);
        }

        CategoryTerms.removeAll();
        CategoryTerms.retrieve(null, null);
        runUntil(() -> CategoryTerms.count() == 10);
        assertEquals(2, requests("&page=1&"));
    }

    /** The clock starts at the category's duration and ticks each second down to one onEnd; reset puts it back and stops it. */
    @Test
    public void clockCountsDownFromTheCategoryDurationToOneEnd() {
        Game.setup(CategoryGroups.getWithCategoryId(3).category, recorder());
        assertEquals(120, Game.getTime());
        Game.start();
        advance(121_000);

        List<String> expected = new ArrayList<>();
        expected.add("start");
        for (int second = 120; second >= 1; second--) {
            expected.add(String.valueOf(second));
        }
        expected.add("end");
        assertEquals(expected, events);
        assertEquals(120, Game.getTime());

        events.clear();
        Game.start();
        advance(5000);
        assertEquals(115, Game.getTime());
        Game.reset();
        assertEquals(120, Game.getTime());
        advance(121_000);
        assertEquals(Arrays.asList("start", "120", "119", "118", "117", "116", "115"), events);
    }

    /** Answers are kept through the end for the results, read only within bounds, and cleared by the next start; destroy forgets the category too. */
    @Test
    public void answersLastUntilTheNextStart() {
        Game.setup(CategoryGroups.getWithCategoryId(1).category, recorder());
        Game.start();
        GameResult lion = new GameResult(101, "Lion", true, 3);
        Game.add(lion);
        Game.end();
        assertSame(lion, Game.getResult(0));
        assertNull(Game.getResult(1));
        assertNull(Game.getResult(-1));

        Game.start();
        assertTrue(Game.getResults().isEmpty());
        Game.add(lion);
        Game.destroy();
        assertTrue(Game.getResults().isEmpty());
        assertNull(Game.getCategory());
    }

    /** Requests name their parameters in sorted order (case-sensitive) and the clock reads mm:ss. */
    @Test
    public void requestParametersAreSortedAndTimeReadsMinutesAndSeconds() {
        HashMap<String, String> params = new HashMap<>();
        for (String name : new String[] {"request", "page", "api_version", "Zone", "per_page"}) {
            params.put(name, name.substring(0, 2));
        }
        assertEquals("Zone=Zo&api_version=ap&page=pa&per_page=pe&request=re", Utils.sortRequestParams(params));
        assertEquals("00:00 00:59 01:00 02:05 100:00", String.join(" ", Utils.timeString(0), Utils.timeString(59),
                Utils.timeString(60), Utils.timeString(125), Utils.timeString(6000)));
    }

    /** The first page of a category's terms from the server. */
    private static void load(int categoryId) {
        CategoryTerms.retrieve(CategoryGroups.getWithCategoryId(categoryId).category, null);
        runUntil(() -> CategoryTerms.count() == 10);
    }

    /** How many of this test's requests asked for that page of category 3's terms. */
    private long requests(String page) {
        List<String> requests = server.getRequests();
        return requests.subList(firstRequest, requests.size()).stream()
                .filter(request -> request.contains("category_id=3&") && request.contains(page)).count();
    }

    private static int played(int termId) {
        return CategoryTermData.find(CategoryTermData.class, "category_term_id=?", String.valueOf(termId)).get(0).playCount;
    }

    /** Notes what Game and CategoryTerms report, in order. */
    private Recorder recorder() {
        return new Recorder();
    }

    private class Recorder implements Game.GameInterface, CategoryTerms.CategoryTermsCompletionInterface {
        @Override public void onStart() { events.add("start"); }
        @Override public void onUpdate(int seconds) { events.add(String.valueOf(seconds)); }
        @Override public void onEnd() { events.add("end"); }
        @Override public void onSuccess() { events.add("success"); }
        @Override public void onNoResults() { events.add("none"); }
        @Override public void onFailure() { events.add("failure"); }
    }
}
