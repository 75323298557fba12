/*
 * Wraps WifiManager for the connected network's name, scan triggering and a 2.4 GHz test. It keeps
 * a WifiInfo snapshot, taken at construction and on refreshWifiInfo, which is24G uses for the
 * connected network. getConnectedSsid always reads fresh connection info.
 */
package com.garrevan.base.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtil {
    private static final String UNKNOWN_SSID = "<unknown ssid>";
    private final WifiManager wifiManager;
    /**
     * Snapshot used by is24G; it stays as it was until refreshWifiInfo is called.
     */
    private WifiInfo wifiInfo;

    public WifiUtil(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiInfo = wifiManager.getConnectionInfo();
    }

    public void startScan() {
        wifiManager.startScan();
    }

    public void refreshWifiInfo() {
        wifiInfo = wifiManager.getConnectionInfo();
    }

    /**
     * The connected network's name without quotes, or null when none is known.
     */
    public String getConnectedSsid(Context context) {
        if (!NetUtil.isWifiConnected(context)) {
            return null;
        }
        String ssid = wifiManager.getConnectionInfo().getSSID();
        if (ssid == null || UNKNOWN_SSID.equals(ssid)) {
            return null;
        }
        // Android reports the name in double quotes, so a quoted Home becomes Home; a single quote
        // character on its own is left as it is.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid.isEmpty() ? null : ssid;
    }

    /**
     * Whether the network of that name runs on 2.4 GHz: the connected one by its frequency, others
     * by the last scan.
     */
    public boolean is24G(String ssid) {
        if (ssid == null) {
            return false;
        }
        // The snapshot's quotes are removed before comparing it with the caller's plain name.
        if (wifiInfo != null && ssid.equals(wifiInfo.getSSID().replace("\"", ""))) {
            return is24GHz(wifiInfo.getFrequency());
        }
        // Reads the results of the last completed scan; the first entry with that name decides, so
        // when one name appears on both bands the earlier result wins.
        for (ScanResult result : wifiManager.getScanResults()) {
            if (ssid.equals(result.SSID)) {
                return is24GHz(result.frequency);
            }
        }
        return false;
    }

    public boolean isWifiEnabled(Context context) {
        return wifiManager.isWifiEnabled();
    }

    static boolean is24GHz(int frequency) {
        // Exclusive bounds in MHz: the 2.4 GHz channels, 2412 to 2484, pass, and 5 GHz values such
        // as 5180 fail.
        return frequency > 2400 && frequency < 2500;
    }
}
