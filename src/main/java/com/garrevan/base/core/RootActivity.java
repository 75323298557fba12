/*
 * Base activity that stores itself in a static field when created and again when resumed, so the
 * field names the activity most recently brought forward.
 */
package com.garrevan.base.core;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Keeps the activity in front in {@link #context}.
 */
public class RootActivity extends FragmentActivity {
    public static Activity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        context = this;
    }
}
