/*
 * Tells whether the active network is connected.
 */
package com.garrevan.base.util;

import android.content.Context;

/**
 * Network state, handed on to {@link NetUtil}.
 */
public class NetworkUtil {
    public static boolean isAvailable(Context context) {
        return NetUtil.isNetworkAvailable(context);
    }
}
