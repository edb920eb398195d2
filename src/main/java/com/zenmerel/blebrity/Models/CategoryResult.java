/*
 * Sugar ORM record storing a score and a high score against a category id; Sugar uses the
 * no-argument constructor to load rows.
 */
package com.zenmerel.blebrity.Models;

import com.orm.SugarRecord;

public class CategoryResult extends SugarRecord<CategoryResult> {
    public int categoryId;
    public int score;
    public int highScore;

    public CategoryResult() { }

    public CategoryResult(int categoryId, int score, int highScore) {
        this.categoryId    = categoryId;
        this.score         = score;
        this.highScore     = highScore;
    }
}
