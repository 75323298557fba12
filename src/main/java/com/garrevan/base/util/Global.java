/*
 * Holds the application context, set in the application's onCreate.
 */
package com.garrevan.base.util;

import android.content.Context;

public class Global {
    public static Context appContext;
}
