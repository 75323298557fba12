/*
 * Adapter over found-device entries whose row layout is chosen by the caller; each row shows the
 * name of the entry's parent category, not the name of the device itself.
 */
package com.garrevan.garrevan.view.adapter;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garrevan.baseapp.R;
import com.garrevan.bean.CategoryScanBleDeviceBean;

import java.util.List;

/**
 * Found devices, each shown under the category it is grouped in.
 */
public class CategoryScanBleDeviceAdapter extends BaseQuickAdapter<CategoryScanBleDeviceBean, BaseViewHolder> {
    public CategoryScanBleDeviceAdapter(int layoutResId, List<CategoryScanBleDeviceBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, CategoryScanBleDeviceBean item) {
        // Every entry needs a non-null parent category here.
        holder.setText(R.id.tv_name, item.getParentCategory().getName());
    }
}
