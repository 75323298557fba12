/*
 * Turns a screen name into an Intent; name must not be null, since a switch on a null String
 * throws.
 */
package com.garrevan.garrevan.adapter;

import android.content.Intent;

import com.garrevan.base.util.Global;
import com.garrevan.garrevan.view.BleConfigStatusActivity;
import com.garrevan.garrevan.view.ConfigSetWifiActivity;

/**
 * Intents by screen name: the two config screens here, and any other name as an action that the
 * screens of the larger app answer.
 */
public class IntentRouter {
    public static Intent createIntent(String name) {
        switch (name) {
            case "app_config_set_wifi":
                // Global.appContext supplies only the package of the explicit component and must
                // be set first.
                return new Intent(Global.appContext, ConfigSetWifiActivity.class);
            case "app_ble_config_status":
                return new Intent(Global.appContext, BleConfigStatusActivity.class);
            default:
                // This implicit intent resolves only if some installed activity declares the
                // action; otherwise starting it fails with ActivityNotFoundException.
                return new Intent(name);
        }
    }
}
