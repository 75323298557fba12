/*
 * Checks single permissions and asks for location access. Every request method asks for coarse and
 * fine location together under the same request code.
 */
package com.garrevan.base.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtil {
    /**
     * The activity receives this code in onRequestPermissionsResult for location and BLE requests
     * alike.
     */
    public static final int REQUEST_CODE_LOCATION = 4;

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
    }

    public static void requestLocationPermission(Activity activity) {
        requestLocationPermissions(activity);
    }

    public static void requestBlePermission(Activity activity) {
        // Asks for the same two location permissions; no Bluetooth permission is requested here.
        requestLocationPermissions(activity);
    }
}
