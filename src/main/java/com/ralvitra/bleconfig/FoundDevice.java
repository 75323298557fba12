/*
 * Built once per scan hit from the raw scan record; the constructor fixes the name and BLE MAC,
 * and parseManufacturerData fills in the Wi-Fi MAC and model.
 */
package com.ralvitra.bleconfig;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

/**
 * A device seen by the scan. The Wi-Fi MAC and model come from the scan record's
 * manufacturer-specific data (AD type 0xFF): 2-byte company id, 6-byte Wi-Fi MAC, then the model
 * in ASCII. Without that data both are null. The rssi is not kept.
 */
public class FoundDevice {
    private final String deviceName;
    private final String deviceMac;
    private String wifiMac;
    private String deviceModel;
    private String deviceOldModel;

    public FoundDevice(byte[] scanRecord, int rssi, String searchName, String advertisedName, String mac) {
        // An empty or null advertised name falls back to the name the scan searched for.
        this.deviceName = TextUtils.isEmpty(advertisedName) ? searchName : advertisedName;
        this.deviceMac = mac;
        parseManufacturerData(scanRecord);
    }

    /**
     * Walks the AD structures (length, type, data) and reads the first manufacturer data entry
     * that holds at least the company id and the Wi-Fi MAC. The Wi-Fi MAC is upper-case hex
     * without separators.
     */
    private void parseManufacturerData(byte[] scanRecord) {
        if (scanRecord == null) {
            return;
        }
        int i = 0;
        while (i < scanRecord.length) {
            int len = scanRecord[i] & 0xFF;
            // A zero length ends the record, and since i + len is the structure's last byte, a
            // structure that runs past the array stops parsing.
            if (len == 0 || i + len >= scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            // len counts the type byte, so len - 1 is the data size; 8 covers the company id and
            // MAC, and the MAC sits at i + 4, after length, type and company id.
            if (type == 0xFF && len - 1 >= 8) {
                byte[] mac = new byte[6];
                System.arraycopy(scanRecord, i + 4, mac, 0, 6);
                wifiMac = HexUtil.bytesToHex(mac);
                if (len - 1 > 8) {
                    // Example: len 0x0C gives 11 data bytes, so 11 - 8 = 3 model characters are
                    // read from i + 10.
                    deviceModel = new String(scanRecord, i + 10, len - 9, StandardCharsets.US_ASCII);
                }
                return;
            }
            i += len + 1;
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getWifiMac() {
        return wifiMac;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceOldModel() {
        return deviceOldModel;
    }
}
