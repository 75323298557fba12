/*
 * One static Context slot shared across the library; it stays null until set.
 */
package com.ralvitra.bleconfig;

import android.content.Context;

/**
 * Holds the application context for the library. BleNetConfig sets it before the manager is built.
 */
public class AppContextHolder {
    public static Context context;
}
