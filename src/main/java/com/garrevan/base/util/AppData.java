/*
 * Static values shared app-wide; appContext is set in the application's onCreate, which runs
 * before any activity.
 */
package com.garrevan.base.util;

import android.content.Context;

import com.zcyun.ralvitra.bean.export.DeviceModelMapInfo;

import java.util.Map;

public class AppData {
    public static Context appContext;
    public static String latitude;
    public static String longitude;
    /**
     * Third model to model mappings; the same map as {@link AppContext#deviceModelMap}.
     */
    public static Map<String, DeviceModelMapInfo> modelMapCache = AppContext.deviceModelMap;
    public static boolean modelMappingEnabled = true;
}
