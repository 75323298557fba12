package com.garrevan.garrevan.view.adapter;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garrevan.baseapp.R;
import com.zcyun.ralvitra.bean.export.Category;

import java.util.List;

public class CategorySearchResultAdapter extends BaseQuickAdapter<Category, BaseViewHolder> {
    public CategorySearchResultAdapter(List<Category> data) {
        super(R.layout.item_category_search_result, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, Category item) {
        holder.setText(R.id.tv_name, item.getName());
    }
}
