/*
 * Wraps the shared BleConfigManager for one caller. Start and stop calls go straight to the
 * manager, while mStatusListener forwards manager events to whichever ConfigListener is current.
 * Scan and config starts re-add the forwarding listener; stopConfig and stopFindDevice remove it,
 * and stopFindDeviceRemainListener keeps it so events keep flowing. Log settings go to static
 * fields shared by all instances.
 */
package com.ralvitra.bleconfig;

import android.content.Context;
import android.text.TextUtils;

/**
 * Public entry of the library. Each instance owns one ConfigStatusListener that it registers with
 * BleConfigManager and that hands every manager call to the ConfigListener.
 */
public class BleNetConfig {
    public enum ConfigMessage {
        CONFIG_SUCCESS, CONFIG_FAIL, CONN_DEVICE_SUCCESS, DEVICE_CONN_SERVER_SUCCESS,
        DEVICE_MODEL_ERROR, BLE_ON, BLE_OFF
    }

    private ConfigListener mConfigListener;
    private final BleConfigManager.ConfigStatusListener mStatusListener = new BleConfigManager.ConfigStatusListener() {
        @Override
        public void onConfig(ConfigMessage configStatus) {
            // Read once into a local, so a listener swapped by addConfigListener between the check
            // and the call cannot turn into a call on null.
            ConfigListener listener = mConfigListener;
            if (listener != null) {
                listener.onConfig(configStatus);
            }
        }

        @Override
        public void onFoundDevice(FoundDevice device) {
            ConfigListener listener = mConfigListener;
            if (listener != null) {
                listener.onFindDevice(device);
            }
        }

        @Override
        public void onReceiveDeviceInfo(DeviceSearchRspInfo deviceInfo) {
            ConfigListener listener = mConfigListener;
            if (listener != null) {
                listener.onReceiveDeviceInfo(deviceInfo);
            }
        }

        @Override
        public void onReceiveThirdModel(String thirdModel, String pin) {
            ConfigListener listener = mConfigListener;
            if (listener != null) {
                listener.onReceiveThirdModel(thirdModel, pin);
            }
        }
    };

    public BleNetConfig(Context context, ConfigListener listener) {
        // Storing the application context keeps the shared holder from holding on to the caller's
        // activity.
        AppContextHolder.context = context.getApplicationContext();
        mConfigListener = listener;
        addStatusListener();
    }

    /**
     * The manager only holds the forwarding listener while there is a ConfigListener to call.
     */
    private void addStatusListener() {
        if (mConfigListener != null) {
            BleConfigManager.instance().addConfigStatusListener(mStatusListener);
        }
    }

    public void addConfigListener(ConfigListener listener) {
        // Replaces rather than adds: the forwarding listener calls only the latest ConfigListener,
        // and null silences events without removing mStatusListener.
        mConfigListener = listener;
        addStatusListener();
    }

    public void startConfig(String deviceName, String deviceModel, String deviceOldModel, String ssid,
                            String password) {
        // Re-adding here lets a start that follows stopConfig or stopFindDevice, which removed the
        // listener, still report events.
        addStatusListener();
        BleConfigManager.instance().startConfig(deviceName, deviceModel, deviceOldModel, ssid, password);
    }

    public void startConfig(String deviceName, String deviceMac, String deviceModel, String deviceOldModel,
                            String ssid, String password) {
        addStatusListener();
        BleConfigManager.instance().startConfig(deviceName, deviceMac, deviceModel, deviceOldModel, ssid,
                password);
    }

    public void stopConfig() {
        BleConfigManager.instance().stopConfig();
        BleConfigManager.instance().removeConfigStatusListener(mStatusListener);
    }

    /**
     * Prefix rule: every device whose advertised name starts with deviceName is reported once. An
     * empty or null name leaves the manager's fallback to "MTLINK".
     */
    public void justFindDevice(String deviceName) {
        addStatusListener();
        // TextUtils.isEmpty treats null and empty alike, so both reach the manager as null; any
        // other name becomes a one-element array.
        BleConfigManager.instance().justFoundDevice(TextUtils.isEmpty(deviceName) ? null : new String[]{deviceName});
    }

    public void stopFindDevice() {
        // Stops the scan and then drops mStatusListener, so no more events arrive;
        // stopFindDeviceRemainListener stops the scan but keeps the events coming.
        BleConfigManager.instance().stopScanLeDevice(true);
        BleConfigManager.instance().removeConfigStatusListener(mStatusListener);
    }

    public void stopFindDeviceRemainListener() {
        BleConfigManager.instance().stopScanLeDevice(true);
    }

    public void sendDeviceModelInfo(DeviceModelInfo deviceModelInfo) {
        BleConfigManager.instance().sendDeviceModelInfo(deviceModelInfo);
    }

    public void requestReceiveModelLog(boolean needRequest) {
        BleConfigManager.instance().requestReceiveModelLog(needRequest);
    }

    /**
     * levelMask: 1 d, 2 w, 4 e.
     */
    public void enableLog(boolean writeFile, boolean printLog, int levelMask) {
        // The values are static in BleLog, so they apply to every instance; for example, 4 keeps
        // only errors.
        BleLog.enableLog(writeFile, printLog, levelMask);
    }

    public void setLogPath(Context context, String logPath) {
        BleLog.setLogPath(logPath);
    }

    /**
     * Module logs: the level goes to the device in the LOG request, and LOG frames from the device
     * are appended to a file in folder while enabled.
     */
    public void enableModelLog(boolean enable, int level, String folder) {
        // These are static fields, so one instance's setting applies to every protocol object; the
        // level is sent in the LOG frame once the device reports READY.
        BleProtocolImpl.sModelLogEnable = enable;
        BleProtocolImpl.sModelLogLevel = level;
        BleProtocolImpl.sModelLogFolder = folder;
    }
}
