/*
 * A call made while the server is unconnected fails with that text. Otherwise the call is answered
 * from the in-memory tables. Keys, timestamps, coordinates and the model-map qualifier are
 * ignored. Binding a new id fails once the bound set reaches the limit, and re-binding an id that
 * is already bound always succeeds. For example, with a limit of 2 and two ids bound, a third id
 * fails with code 20069 and "bindLimit" "2". Resetting an id frees its slot.
 */
package com.zcyun.ralvitra;

import com.zcyun.ralvitra.bean.export.DeviceModelMapInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in cloud SDK: the device calls, answered from tables its creator fills (third model to
 * model, model to config pin, the account's bound devices and its bind limit). Every call fails
 * while the server is set disconnected.
 */
public class DeviceCloud {
    public static final int CODE_BIND_LIMIT = 20069;

    private final Map<String, DeviceModelMapInfo> modelMaps = new HashMap<>();
    private final Map<String, String> configPins = new HashMap<>();
    private final Set<String> boundDevices = new LinkedHashSet<>();
    private int bindLimit = Integer.MAX_VALUE;

    public synchronized void putModelMap(String thirdModel, String model, String modelPin) {
        DeviceModelMapInfo info = new DeviceModelMapInfo();
        info.setThirdModel(thirdModel);
        info.setModel(model);
        info.setModelPin(modelPin);
        modelMaps.put(thirdModel, info);
    }

    public synchronized void putConfigType(String model, String modelPin) {
        configPins.put(model, modelPin);
    }

    public synchronized void setBindLimit(int bindLimit) {
        this.bindLimit = bindLimit;
    }

    public synchronized boolean isBound(String deviceId) {
        return boundDevices.contains(deviceId);
    }

    /**
     * The tables are keyed by third model; the qualifier (firm code or device pin) is taken as
     * the server takes it.
     */
    public synchronized void queryModelMap(String thirdModel, String qualifier, CloudCallback callback) {
        if (!connected(callback)) {
            return;
        }
        DeviceModelMapInfo info = modelMaps.get(thirdModel);
        if (info == null) {
            callback.onFailure("no model for " + thirdModel);
        } else {
            callback.onSuccess(info);
        }
    }

    public synchronized void queryConfigType(String model, CloudCallback callback) {
        if (!connected(callback)) {
            return;
        }
        String pin = configPins.get(model);
        if (pin == null) {
            callback.onFailure("no config type for " + model);
            return;
        }
        try {
            callback.onSuccess(new JSONObject().put("modelId", model).put("modelPin", pin));
        } catch (JSONException e) {
            callback.onFailure(e.getMessage());
        }
    }

    public synchronized void bindDevice(String deviceId, String model, String key, String timestamp,
                                        String latitude, String longitude, CloudCallback callback) {
        if (!connected(callback)) {
            return;
        }
        if (!boundDevices.contains(deviceId) && boundDevices.size() >= bindLimit) {
            try {
                callback.onFailure(new JSONObject().put("code", CODE_BIND_LIMIT)
                        .put("bindLimit", String.valueOf(bindLimit)));
            } catch (JSONException e) {
                callback.onFailure(e.getMessage());
            }
            return;
        }
        boundDevices.add(deviceId);
        callback.onSuccess(deviceId);
    }

    public synchronized void resetDevice(String deviceId, String key, String timestamp, CloudCallback callback) {
        if (!connected(callback)) {
            return;
        }
        boundDevices.remove(deviceId);
        callback.onSuccess(deviceId);
    }

    private boolean connected(CloudCallback callback) {
        if (!RalvitraSDK.getMessageManager().isServerConnected()) {
            callback.onFailure("server unconnected");
            return false;
        }
        return true;
    }
}
