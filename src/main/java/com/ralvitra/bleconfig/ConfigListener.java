/*
 * Callbacks through which BleNetConfig passes on scan hits, status changes, model requests and
 * device info.
 */
package com.ralvitra.bleconfig;

public interface ConfigListener {
    void onFindDevice(FoundDevice device);

    void onConfig(BleNetConfig.ConfigMessage configMessage);

    void onReceiveThirdModel(String thirdModel, String pin);

    void onReceiveDeviceInfo(DeviceSearchRspInfo deviceSearchRspInfo);
}
