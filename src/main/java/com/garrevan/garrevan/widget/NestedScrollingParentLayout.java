package com.garrevan.garrevan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical layout whose header hides when its list scrolls up and shows again when the list is
 * back at its top.
 */
public class NestedScrollingParentLayout extends LinearLayout {
    public interface ScrollListener {
        void onHide();

        void onShow();
    }

    private View headerView;
    private View thirdView;
    private ScrollListener scrollListener;

    public NestedScrollingParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * The recycler drives the header; the third view, where given, hides and shows with it.
     */
    public void setScrollContent(RecyclerView recyclerView, View contentView, View thirdView) {
        this.thirdView = thirdView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0 && headerView.getVisibility() == VISIBLE) {
                    setHeaderShown(false);
                } else if (!recyclerView.canScrollVertically(-1) && headerView.getVisibility() != VISIBLE) {
                    setHeaderShown(true);
                }
            }
        });
    }

    private void setHeaderShown(boolean shown) {
        int visibility = shown ? VISIBLE : GONE;
        headerView.setVisibility(visibility);
        if (thirdView != null) {
            thirdView.setVisibility(visibility);
        }
        if (scrollListener != null) {
            if (shown) {
                scrollListener.onShow();
            } else {
                scrollListener.onHide();
            }
        }
    }
}
