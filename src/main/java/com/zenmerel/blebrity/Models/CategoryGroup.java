/*
 * Holds an ordered list of CategoryItems under an id and a type string, with index-checked access,
 * lookup by category id and in-place reordering. The type is meant to be one of the string
 * constants declared here.
 */
package com.zenmerel.blebrity.Models;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class CategoryGroup {
    public ArrayList<CategoryItem> items;
    public int id;
    public String type;
    public static final String FREE = "FREE GAMES";
    public static final String PREMIUM = "PREMIUM GAMES";
    public static final String MORE = "MORE GAMES";
    public static final String UNLOCKED = "LIMITED TIME UNLOCKED";
    public static final String AD = "AD";
    /**
     * Source-only marker annotation placed on the constructor's type parameter; it has no effect
     * at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CategoryGroupType {}

    /**
     * The list passed in becomes the group's own list, not a copy, so later changes to either are
     * shared.
     */
    public CategoryGroup(int id, @CategoryGroupType String type, ArrayList<CategoryItem> items)
    {
        this.items = new ArrayList<>();
        this.id = id;
        this.type = type;
        this.items = items;
    }

    public void add(CategoryItem categoryItem)
    {
        this.items.add(categoryItem);
    }

    public int count()
    {
        return this.items.size();
    }

    public void insert(int index, CategoryItem categoryItem)
    {
        this.items.add(index, categoryItem);
    }

    public CategoryItem get(int index)
    {
        if (index < 0 || index >= count())
            return null;

        return items.get(index);
    }

    public ArrayList<CategoryItem> getAll()
    {
        return items;
    }

    /**
     * Returns the index of the first item whose category has this id, skipping items with no
     * category, or -1 when none matches.
     */
    public int getIndex(int categoryId)
    {
        int ret = -1;

        for (int i = 0; i < count(); i++) {
            CategoryItem item = get(i);
            if (item.category != null && item.category.id == categoryId) {
                ret = i;
                break;
            }
        }

        return ret;
    }

    /**
     * Shifts the item at from to to: move(0, 2) on [a, b, c] gives [b, c, a].
     * Out-of-range indexes are ignored.
     */
    public void move(int from, int to)
    {
        if (from < 0 || from >= count() || to < 0 || to >= count())
            return;

        items.add(to, items.remove(from));
    }

    /**
     * Removes only items that carry a category; an item whose category is null stays in place and
     * null is returned, the same as for an out-of-range index.
     */
    public CategoryItem remove(int index)
    {
        CategoryItem item = get((index));

        if (item != null && item.category != null) {
            items.remove(index);
            return item;
        } else {
            return null;
        }
    }
}
