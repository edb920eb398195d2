package com.zenmerel.blebrity.Models;

import com.zenmerel.blebrity.AppTestCase;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules CategoryGroups.retrieve applies to the stand-in server's get_home answer. */
public class CategoryGroupsTest extends AppTestCase {

    /** "free" gives FREE GAMES, "new" PREMIUM GAMES; a premium category inside its unlock window plays free under LIMITED TIME UNLOCKED, those outside stay premium. */
    @Test
    public void groupsByKeyAndMovesPremiumInsideItsUnlockWindow() {
        assertEquals(1700000006, retrieve(0));

        List<String> types = new ArrayList<>();
        for (CategoryGroup group : CategoryGroups.getAll()) {
            types.add(group.type);
        }
        assertEquals(Arrays.asList(CategoryGroup.FREE, CategoryGroup.PREMIUM, CategoryGroup.UNLOCKED), types);
        assertEquals(Arrays.asList(1, 2, 3), ids(CategoryGroup.FREE));
        assertEquals(Arrays.asList(4, 6), ids(CategoryGroup.PREMIUM));
        assertEquals(Arrays.asList(5), ids(CategoryGroup.UNLOCKED));
        assertFalse(CategoryGroups.getWithCategoryId(5).category.isLocked());
        assertTrue(CategoryGroups.getWithCategoryId(4).category.isLocked());
        CategoryGroups.removeAll();
        assertEquals(0, retrieve(1700000006));
    }

    /** Stored purchases, on the page or only in storage, end in FREE GAMES, ahead of the unlock-window scan; on-page ones get the server's json. */
    @Test
    public void storedPurchasesMoveToFreeGames() throws Exception {
        new CategoryTransaction(4, "{}").save();
        new CategoryTransaction(5, "{}").save();
        new CategoryTransaction(7, new JSONObject().put("category_id", 7)
                .put("images", new JSONObject().put("image_320x320", "images/category_1.png")).toString()).save();
        retrieve(0);

        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 7), ids(CategoryGroup.FREE));
        assertEquals(Arrays.asList(6), ids(CategoryGroup.PREMIUM));
        assertEquals(Arrays.asList(), ids(CategoryGroup.UNLOCKED));
        assertFalse(CategoryGroups.getWithCategoryId(4).category.isLocked());
        assertEquals("Music: Instruments", new JSONObject(CategoryGroups.getWithCategoryId(4).category.retrieveTransaction().jsonString).optString("name"));
    }

    /** CategoryOrder rows, as a drag saves them, set the FREE GAMES order, purchased categories included. */
    @Test
    public void categoryOrderRowsReorderFreeGames() {
        new CategoryTransaction(4, "{}").save();
        int seq = 0;
        for (int id : new int[] {4, 3, 1, 2}) {
            new CategoryOrder(id, seq++).save();
        }
        retrieve(0);

        assertEquals(Arrays.asList(4, 3, 1, 2), ids(CategoryGroup.FREE));
        assertEquals(Arrays.asList(6), ids(CategoryGroup.PREMIUM));
    }

    /** A success answer without category_groups reports no results; a purchase made while no FREE GAMES group is loaded starts one. */
    @Test
    public void answerWithoutGroupsAndPurchaseWithoutFreeGames() throws Exception {
        String[] reported = {null};
        whileServerAnswers("{\"status\": \"success\", \"data\": {\"promo_groups\": {}}, \"app_config\": {\"subscription_product_ids\": []}}", () -> {
            CategoryGroups.retrieve(0, new CategoryGroups.CategoryGroupsCompletionInterface() {
                public void onSuccess(int maxModDts, JSONObject appConfig) { reported[0] = "success"; }
                public void onNoResults() { reported[0] = "none"; }
                public void onFailure() { reported[0] = "failure"; }
            });
            runUntil(() -> reported[0] != null);
        });
        assertEquals("none", reported[0]);
        assertEquals(0, CategoryGroups.count());

        CategoryGroups.addPurchased(new Category(new JSONObject().put("category_id", 7).put("images", new JSONObject())));
        assertEquals(Arrays.asList(7), ids(CategoryGroup.FREE));
    }

    /** Fetches get_home into the emptied groups; returns the max mod date onSuccess reports. */
    private static int retrieve(int lastModDtsMaxPrevious) {
        int[] result = {-1};
        CategoryGroups.retrieve(lastModDtsMaxPrevious, new CategoryGroups.CategoryGroupsCompletionInterface() {
            @Override
            public void onSuccess(int maxModDts, JSONObject appConfig) {
                result[0] = maxModDts;
            }

            @Override
            public void onNoResults() {
                fail("no results");
            }

            @Override
            public void onFailure() {
                fail("failure");
            }
        });
        runUntil(() -> result[0] >= 0);
        return result[0];
    }

    private static List<Integer> ids(String type) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; CategoryGroups.getWithType(type, i) != null; i++) {
            ids.add(CategoryGroups.getWithType(type, i).category.id);
        }
        return ids;
    }
}
