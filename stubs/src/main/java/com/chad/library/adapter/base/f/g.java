package com.chad.library.adapter.base.f;

import android.view.View;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;

/**
 * Stand-in for the adapter library's item click listener, under the shrunk name the code calls.
 */
public interface g {
    void a(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position);
}
