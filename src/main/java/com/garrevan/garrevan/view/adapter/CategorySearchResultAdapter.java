/*
 * Search results reuse the category row binding as it is, so both lists look and bind the same.
 */
package com.garrevan.garrevan.view.adapter;

import com.zcyun.ralvitra.bean.export.Category;

import java.util.List;

/**
 * Search results: category rows, as in the category list.
 */
public class CategorySearchResultAdapter extends CategoryListAdapter2 {
    public CategorySearchResultAdapter(List<Category> data) {
        super(data);
    }
}
