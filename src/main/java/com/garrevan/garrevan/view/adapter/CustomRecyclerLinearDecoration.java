/*
 * Item decoration that reserves a fixed gap, in pixels, to the right of every item.
 */
package com.garrevan.garrevan.view.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Space after each item of a horizontal list.
 */
public class CustomRecyclerLinearDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public CustomRecyclerLinearDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // The last item gets the gap too, since no position check is made; the other sides stay
        // zero.
        outRect.right = space;
    }
}
