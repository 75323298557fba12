/*
 * Reports height changes from onSizeChanged to one optional listener, read as the keyboard being
 * shown or hidden.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells its listener when the soft keyboard takes height (1) or gives it
 * back (0).
 */
public class LinearLayoutView extends LinearLayout {
    public interface KeyBordStateListener {
        void stateChange(int state);
    }

    private KeyBordStateListener keyBordStateListener;

    public LinearLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyBordStateListener(KeyBordStateListener listener) {
        keyBordStateListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // oldh 0 is the first layout, so it is skipped. Any later height change counts: for
        // example, 1800 to 1000 reports 1, and back to 1800 reports 0.
        if (keyBordStateListener != null && oldh != 0 && h != oldh) {
            keyBordStateListener.stateChange(h < oldh ? 1 : 0);
        }
    }
}
