/*
 * Connectivity checks built on ConnectivityManager and WifiManager. isWifiConnected asks about the
 * Wi-Fi network specifically, while isNetworkAvailable asks about whichever network is active.
 */
package com.garrevan.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class NetUtil {
    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = connectivity(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = connectivity(context).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether the connected Wi-Fi runs on the 2.4 GHz band.
     */
    public static boolean isWifi24G() {
        WifiManager wifiManager = (WifiManager) Global.appContext.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // The frequency is in MHz and is judged by WifiUtil.is24GHz, so 2437 gives true and 5180
        // false; Global.appContext must be set.
        return WifiUtil.is24GHz(wifiManager.getConnectionInfo().getFrequency());
    }

    private static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
