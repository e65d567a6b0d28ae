/*
 * Immutable id and name of one category; MainActivity builds these from category rows and opens
 * the id of a tapped item.
 */
package com.dorrator.video.models;

/**
 * A category as the drawer lists it.
 */
public class CategoryItem {

    private final int mCatId;
    private final String mCatName;

    public CategoryItem(int catId, String catName) {
        mCatId = catId;
        mCatName = catName;
    }

    public int getCatId() {
        return mCatId;
    }

    public String getCatName() {
        return mCatName;
    }
}
