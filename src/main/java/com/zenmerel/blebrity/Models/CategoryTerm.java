/*
 * In-memory term of a category, holding its image map and a play count that CategoryTerms.shuffle
 * fills in from the stored CategoryTermData.
 */
package com.zenmerel.blebrity.Models;

import java.util.HashMap;
import java.util.List;

public class CategoryTerm {
    public int id;
    public String term;
    public HashMap<String, String> images;
    public int playCount;

    CategoryTerm(int id, String term, HashMap<String, String> images, int playCount) {
        this.id        = id;
        this.term      = term;
        this.images    = images;
        this.playCount = playCount;
    }

    /**
     * Looks up the stored row by term id alone, not by category id, and returns the first match or
     * null.
     */
    public CategoryTermData getTermData() {
        List<CategoryTermData> categoryTermDatas = CategoryTermData.find(CategoryTermData.class, "category_term_id=?", String.valueOf(this.id));

        if (categoryTermDatas.size()>0) {
            return categoryTermDatas.get(0);
        }

        return null;
    }

    public void updatePlayCount(int playCount) {
        this.playCount = playCount;
    }
}
