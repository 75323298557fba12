/*
 * Build-wide settings; productCode picks the asset folder and file that DataManager loads.
 */
package com.garrevan.base.define;

public class AppConfig {
    public static String productCode = "garrevan";
    public static boolean isReleaseBuild = true;
}
