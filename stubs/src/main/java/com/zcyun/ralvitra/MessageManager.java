package com.zcyun.ralvitra;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in cloud SDK: whether the server link is up, and device status pushes
 * ({"deviceId":..., "officialId":...}) handed to the app's push listener.
 */
public class MessageManager {
    public interface PushListener {
        void onDeviceStatus(String json);
    }

    private volatile boolean serverConnected = true;
    private PushListener pushListener;

    public boolean isServerConnected() {
        return serverConnected;
    }

    public void setServerConnected(boolean serverConnected) {
        this.serverConnected = serverConnected;
    }

    public void setPushListener(PushListener pushListener) {
        this.pushListener = pushListener;
    }

    public void pushDeviceStatus(String deviceId, String officialId) throws JSONException {
        if (serverConnected && pushListener != null) {
            pushListener.onDeviceStatus(new JSONObject().put("deviceId", deviceId)
                    .put("officialId", officialId).toString());
        }
    }
}
