/*
 * Wraps the SDK's device cloud calls. Each outcome becomes a numbered message broadcast through
 * MessageCenter, so screens learn results in their handler callbacks on the main thread rather
 * than from return values. Bind and reset update DeviceManager's list before their success message
 * goes out, so a screen reacting to the message already sees the change.
 */
package com.garrevan.garrevan.adapter;

import com.garrevan.base.core.MessageCenter;
import com.garrevan.base.domain.Device;
import com.garrevan.bean.DeviceConfigType;
import com.garrevan.garrevan.service.DeviceManager;
import com.zcyun.ralvitra.CloudCallback;
import com.zcyun.ralvitra.RalvitraSDK;

import org.json.JSONObject;

/**
 * The cloud's device calls, each answered with a message through {@link MessageCenter}.
 */
public class DeviceApi {
    /**
     * 2095 with the DeviceModelMapInfo, or 2096 with the error text.
     */
    public static void queryModelMap(String thirdModel, String pin) {
        RalvitraSDK.getDeviceCloud().queryModelMap(thirdModel, pin, new CloudCallback() {
            @Override
            public void onSuccess(Object result) {
                MessageCenter.sendMsg(2095, result);
            }

            @Override
            public void onFailure(Object error) {
                // String.valueOf turns a null error into the text "null" rather than a null
                // payload.
                MessageCenter.sendMsg(2096, String.valueOf(error));
            }
        });
    }

    /**
     * 2123 with a DeviceConfigType, or 2124.
     */
    public static void queryConfigType(String model) {
        RalvitraSDK.getDeviceCloud().queryConfigType(model, new CloudCallback() {
            @Override
            public void onSuccess(Object result) {
                // The success result must be a JSONObject; anything else throws ClassCastException
                // here.
                JSONObject json = (JSONObject) result;
                // optString without a default gives an empty string for a missing key.
                MessageCenter.sendMsg(2123, new DeviceConfigType(json.optString("modelId"),
                        json.optString("modelPin")));
            }

            @Override
            public void onFailure(Object error) {
                // Unlike queryModelMap, this sends the raw error object, not its text.
                MessageCenter.sendMsg(2124, error);
            }
        });
    }

    /**
     * Binds the device to the account. On success it joins the device list, online, and 2003
     * follows; a failure sends 3015 with the cloud's JSONObject or text.
     */
    public static void addDevice(String deviceId, String model, String key, String timestamp,
                                 String name, String latitude, String longitude) {
        RalvitraSDK.getDeviceCloud().bindDevice(deviceId, model, key, timestamp, latitude, longitude,
                new CloudCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // The new Device carries only the id and an online flag of true; model and
                        // key are not kept here.
                        DeviceManager.getInstance().addDevice(new Device(deviceId, true));
                        MessageCenter.sendMsg(2003, deviceId);
                    }

                    @Override
                    public void onFailure(Object error) {
                        MessageCenter.sendMsg(3015, error);
                    }
                });
    }

    /**
     * 9027 once the device is reset and off the device list, or 9028.
     */
    public static void resetDevice(String deviceId, String key, String timestamp) {
        RalvitraSDK.getDeviceCloud().resetDevice(deviceId, key, timestamp, new CloudCallback() {
            @Override
            public void onSuccess(Object result) {
                // Removed before 9027 goes out, so handlers of that message no longer find the
                // device in the list.
                DeviceManager.getInstance().removeDevice(deviceId);
                MessageCenter.sendMsg(9027, deviceId);
            }

            @Override
            public void onFailure(Object error) {
                MessageCenter.sendMsg(9028, error);
            }
        });
    }
}
