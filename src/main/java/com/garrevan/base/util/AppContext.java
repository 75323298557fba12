/*
 * Static holders shared across screens; deviceModelMap is concurrent, so different threads can
 * read and fill it.
 */
package com.garrevan.base.util;

import android.app.Activity;

import com.zcyun.ralvitra.bean.export.DeviceModelMapInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppContext {
    public static Activity currentActivity;
    public static Map<String, DeviceModelMapInfo> deviceModelMap = new ConcurrentHashMap<>();
}
