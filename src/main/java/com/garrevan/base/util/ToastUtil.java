/*
 * Short toasts by resource id or text; the methods without a context show through
 * Global.appContext.
 */
package com.garrevan.base.util;

import android.content.Context;

/**
 * Toasts, handed on to {@link UiUtil}.
 */
public class ToastUtil {
    public static void show(Context context, int resId) {
        UiUtil.showToast(context, resId);
    }

    public static void showRes(int resId) {
        UiUtil.showToast(resId);
    }

    public static void showText(String text) {
        UiUtil.showToastText(text);
    }
}
