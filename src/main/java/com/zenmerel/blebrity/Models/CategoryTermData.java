/*
 * Sugar ORM record counting plays of a term within a category; CategoryTerms.shuffle creates
 * missing rows at the category's lowest count and orders terms by it.
 */
package com.zenmerel.blebrity.Models;

import com.orm.SugarRecord;

public class CategoryTermData extends SugarRecord<CategoryTermData> {
    public int categoryTermId;
    public int categoryId;
    public int playCount;

    public CategoryTermData() { }

    public CategoryTermData(int categoryTermId, int categoryId, int playCount) {
        this.categoryTermId = categoryTermId;
        this.categoryId     = categoryId;
        this.playCount      = playCount;
    }
}
