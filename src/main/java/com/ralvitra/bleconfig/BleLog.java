/*
 * Routes library messages through a level mask to Logcat and, optionally, to a file. The settings
 * are static, so the last enableLog or setLogPath call applies to every caller. appendLine is also
 * used to write the device's module log.
 */
package com.ralvitra.bleconfig;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Library log. levelMask: 1 d, 2 w, 4 e. With file logging on and a path set, each line is also
 * appended to ble_config.log in that folder.
 */
public class BleLog {
    static final String LOG_FILE = "ble_config.log";
    static boolean sWriteFile = false;
    static boolean sPrintLog = true;
    /**
     * 7 sets all three bits, so d, w and e all pass by default.
     */
    static int sLevelMask = 7;
    static String sLogPath;

    static void enableLog(boolean writeFile, boolean printLog, int levelMask) {
        sWriteFile = writeFile;
        sPrintLog = printLog;
        sLevelMask = levelMask;
    }

    static void setLogPath(String logPath) {
        sLogPath = logPath;
    }

    public static void d(String tag, String msg) {
        log(1, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(2, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(4, tag, msg);
    }

    private static void log(int level, String tag, String msg) {
        // Example: mask 6 drops d, since 6 & 1 is 0, and keeps w and e.
        if ((sLevelMask & level) == 0) {
            return;
        }
        if (sPrintLog) {
            if (level == 1) {
                Log.d(tag, msg);
            } else if (level == 2) {
                Log.w(tag, msg);
            } else {
                Log.e(tag, msg);
            }
        }
        if (sWriteFile && sLogPath != null) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            String letter = level == 1 ? "D" : level == 2 ? "W" : "E";
            // Each line reads time, space, level letter, slash, tag, colon, message; the file is
            // reopened in append mode for every line.
            appendLine(new File(sLogPath, LOG_FILE), time + " " + letter + "/" + tag + ": " + msg);
        }
    }

    /**
     * Appends one line, creating the folder when needed. Write errors are ignored.
     */
    static synchronized void appendLine(File file, String line) {
        // Synchronized, so lines from BleLog and from module log writes never interleave in one
        // file; if mkdirs fails, that surfaces as the IOException below.
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            Log.w("BleLog", "write log failed: " + e.getMessage());
        }
    }
}
