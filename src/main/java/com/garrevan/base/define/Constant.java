/*
 * Shared paths; logDir stays null until the application's onCreate runs.
 */
package com.garrevan.base.define;

public class Constant {
    /**
     * Folder for log files, set by the application at start.
     */
    public static String logDir;
}
