/*
 * Sugar ORM record keeping a category's JSON by category id, so CategoryGroups can rebuild it in
 * FREE GAMES when a reply omits it.
 */
package com.zenmerel.blebrity.Models;

import com.orm.SugarRecord;

public class CategoryTransaction extends SugarRecord<CategoryTransaction> {
    public int categoryId;
    public String jsonString;

    public CategoryTransaction() { }

    public CategoryTransaction(int categoryId, String jsonString) {
        this.categoryId = categoryId;
        this.jsonString  = jsonString;
    }
}
