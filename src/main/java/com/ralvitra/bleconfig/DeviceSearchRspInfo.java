/*
 * Holds the fields of a DEVICE_INFO frame as BleProtocolImpl parses them: id, model and key as
 * strings, each empty when absent.
 */
package com.ralvitra.bleconfig;

public class DeviceSearchRspInfo {
    private String deviceId;
    private String deviceModel;
    private String key;
    /**
     * Built from up to 8 big-endian payload bytes; it is 0 when none were sent.
     */
    private long timestamp;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
