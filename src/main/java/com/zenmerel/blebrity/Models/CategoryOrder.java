/*
 * Sugar ORM record of a stored position: CategoryGroups.reorder moves the FREE GAMES item with
 * categoryId to index seq.
 */
package com.zenmerel.blebrity.Models;

import com.orm.SugarRecord;

public class CategoryOrder extends SugarRecord<CategoryOrder> {
    public int categoryId;
    public int seq;

    public CategoryOrder() { }

    public CategoryOrder(int categoryId, int seq) {
        this.categoryId = categoryId;
        this.seq        = seq;
    }
}
