/*
 * Checks the app's bundled assets for a file name in one folder.
 */
package com.garrevan.base.util;

import java.io.IOException;
import java.util.Arrays;

public class FileUtil {
    /**
     * Whether the asset folder dir holds a file called name.
     */
    public static boolean fileExists(String dir, String name) {
        try {
            String[] names = AppData.appContext.getAssets().list(dir);
            // Only exact names of the folder's direct entries match, and a folder that cannot be
            // listed gives false rather than an exception.
            return names != null && Arrays.asList(names).contains(name);
        } catch (IOException e) {
            return false;
        }
    }
}
