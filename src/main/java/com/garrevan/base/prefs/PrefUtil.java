/*
 * Reads and writes strings in one private preferences file, opened through Global.appContext,
 * which must be set first.
 */
package com.garrevan.base.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrevan.base.util.Global;

public class PrefUtil {
    private static final String NAME = "app_prefs";

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putStrings(String[] keys, String[] values) {
        SharedPreferences.Editor editor = prefs().edit();
        // values needs at least as many entries as keys, and any extra values are ignored; one
        // apply writes every pair together in the background.
        for (int i = 0; i < keys.length; i++) {
            editor.putString(keys[i], values[i]);
        }
        editor.apply();
    }

    private static SharedPreferences prefs() {
        return Global.appContext.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
