/*
 * Stores an activity in the shared AppContext slot; each call overwrites the previous one.
 */
package com.garrevan.garrevan.helper;

import android.app.Activity;

import com.garrevan.base.util.AppContext;

public class ActivityHelper {
    /**
     * Makes the activity the app's current one.
     */
    public static void register(Activity activity) {
        AppContext.currentActivity = activity;
    }
}
