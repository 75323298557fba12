/*
 * Runs once per process before any screen. It fills both static context holders and the log folder
 * path under internal storage, and creates the shared location helper without starting it. It also
 * turns each cloud device push into a message on the app's main-thread bus, so screens get pushes
 * through their handler callbacks.
 */
package com.garrevan.base;

import android.app.Application;

import com.garrevan.base.core.MessageCenter;
import com.garrevan.base.define.Constant;
import com.garrevan.base.util.AppData;
import com.garrevan.base.util.Global;
import com.zcyun.ralvitra.RalvitraSDK;

import java.io.File;

public class CloudWindowApp extends Application {
    public LocationHelper locationHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        AppData.appContext = this;
        Global.appContext = this;
        Constant.logDir = getFilesDir() + File.separator + "log";
        locationHelper = new LocationHelper(this);
        // Device status pushes from the cloud reach the screens as message 9017.
        RalvitraSDK.getMessageManager().setPushListener(json -> MessageCenter.sendMsg(9017, json));
    }
}
