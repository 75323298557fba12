/*
 * Vertical container that shows or hides a header, and an optional third view, in response to
 * nested vertical scrolls of a child list. onNestedPreScroll reads the direction of each drag, and
 * setHeaderShown changes visibility and tells the listener. setHeaderView must be called before
 * the first nested scroll, because the header is read without a null check.
 */
package com.garrevan.garrevan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical layout whose header hides when its list is dragged up and shows again when the list
 * is dragged down at its top.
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
     * The recycler's drags, handed on by nested scrolling, drive the header; the third view, where
     * given, hides and shows with it.
     */
    public void setScrollContent(RecyclerView recyclerView, View contentView, View thirdView) {
        this.thirdView = thirdView;
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        // Only vertical nested scrolls are accepted, so horizontal ones never reach
        // onNestedPreScroll.
        return (nestedScrollAxes & SCROLL_AXIS_VERTICAL) != 0;
    }

    /**
     * A drag up hides the header, even when the list is too short to scroll; a drag down with the
     * list at its top shows it again.
     */
    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // consumed stays untouched, so the list still scrolls the full dy. The visibility check
        // makes each change fire once: for example, dy 12 with the header visible hides it, and a
        // following dy 8 does nothing.
        if (dy > 0 && headerView.getVisibility() == VISIBLE) {
            setHeaderShown(false);
        } else if (dy < 0 && !target.canScrollVertically(-1) && headerView.getVisibility() != VISIBLE) {
            setHeaderShown(true);
        }
    }

    private void setHeaderShown(boolean shown) {
        // GONE frees the header's space, so the list below grows into it.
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
