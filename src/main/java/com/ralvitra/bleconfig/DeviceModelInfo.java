/*
 * Plain holder for the model and PIN that BleProtocolImpl sends to the device in the MODEL frame,
 * model first.
 */
package com.ralvitra.bleconfig;

public class DeviceModelInfo {
    private String deviceModel;
    private String devicePin;

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDevicePin() {
        return devicePin;
    }

    public void setDevicePin(String devicePin) {
        this.devicePin = devicePin;
    }
}
