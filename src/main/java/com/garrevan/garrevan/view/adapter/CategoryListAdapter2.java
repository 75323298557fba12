/*
 * RecyclerView adapter that renders each Category as an item_category_list row, putting only its
 * name in tv_name; the search result adapter reuses it unchanged.
 */
package com.garrevan.garrevan.view.adapter;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garrevan.baseapp.R;
import com.zcyun.ralvitra.bean.export.Category;

import java.util.List;

public class CategoryListAdapter2 extends BaseQuickAdapter<Category, BaseViewHolder> {
    public CategoryListAdapter2(List<Category> data) {
        super(R.layout.item_category_list, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, Category item) {
        holder.setText(R.id.tv_name, item.getName());
    }
}
