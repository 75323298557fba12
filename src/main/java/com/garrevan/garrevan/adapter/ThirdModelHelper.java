/*
 * Asks the device cloud to map a third-party model and firm code to a model entry, and posts the
 * outcome through MessageCenter: the cloud result on success, or the original third model on
 * failure.
 */
package com.garrevan.garrevan.adapter;

import com.garrevan.base.core.MessageCenter;
import com.zcyun.ralvitra.CloudCallback;
import com.zcyun.ralvitra.RalvitraSDK;

/**
 * Third-party model look-ups for the category list: 2095 with the DeviceModelMapInfo, or 2125
 * with the third model when the cloud has none.
 */
public class ThirdModelHelper {
    public static void queryModelMap(String thirdModel, String firmCode) {
        RalvitraSDK.getDeviceCloud().queryModelMap(thirdModel, firmCode, new CloudCallback() {
            @Override
            public void onSuccess(Object result) {
                MessageCenter.sendMsg(2095, result);
            }

            @Override
            public void onFailure(Object error) {
                MessageCenter.sendMsg(2125, thirdModel);
            }
        });
    }
}
