/*
 * Small UI helpers: short toasts, dp-to-pixel conversion, a location-service check, reading text
 * and setting an edit box background. Toasts without a context argument use Global.appContext,
 * which must be set first.
 */
package com.garrevan.base.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class UiUtil {
    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int resId) {
        showToast(Global.appContext, resId);
    }

    public static void toast(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showToastText(String text) {
        Toast.makeText(Global.appContext, text, Toast.LENGTH_SHORT).show();
    }

    public static void showTip(String text) {
        showToastText(text);
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 2.75 is 27.5,
        // and adding 0.5 then truncating gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True when either GPS or network location is on; a missing location service gives false.
        return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static String getText(TextView textView) {
        return textView.getText().toString();
    }

    public static void applyEditStyle(EditText editText, Drawable background) {
        editText.setBackground(background);
    }
}
