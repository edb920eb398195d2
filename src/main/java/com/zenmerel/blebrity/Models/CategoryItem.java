/*
 * Pairs a Category with an ad flag and ad image id; every construction in CategoryGroups passes
 * false and an empty id.
 */
package com.zenmerel.blebrity.Models;

public class CategoryItem {
    public Category category;
    public Boolean isAd;
    public String adImageResId;

    public CategoryItem(Category category, Boolean isAd, String adImageResId) {
        this.category     = category;
        this.isAd         = isAd;
        this.adImageResId = adImageResId;
    }
}
