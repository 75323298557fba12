/*
 * Robolectric tests of ConfigSetWifiActivity, the Wi-Fi entry step between device selection and
 * the configuration status screens. start() launches it with a fixed MAC, old model, device id and
 * oper_type 5, plus a chosen model, add type and source. next() clicks the next button, lets 10 ms
 * pass, and returns the started intent or null. Tests set AppHost's Wi-Fi, location and server
 * state to check each precondition's toast, the routing from add type to target screen with all
 * extras passed on, the credentials saved in PrefUtil, the password eye toggle, connectivity
 * broadcasts, the hidden model-log menu and the closing messages.
 */
package com.garrevan.garrevan.view;

import static android.os.Looper.getMainLooper;
import static android.text.InputType.TYPE_CLASS_TEXT;
import static android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;
import static android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
import static com.garrevan.host.AppHost.SSID;
import static com.garrevan.host.AppHost.hostOn;
import static com.garrevan.host.AppHost.location;
import static com.garrevan.host.AppHost.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.getStaticField;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.core.MessageCenter;
import com.garrevan.base.define.Constant;
import com.garrevan.base.prefs.PrefUtil;
import com.garrevan.baseapp.R;
import com.ralvitra.bleconfig.BleConfigManager;
import com.ralvitra.bleconfig.BleNetConfig;
import com.ralvitra.bleconfig.SimulatedBleDevice;
import com.zcyun.ralvitra.RalvitraSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConfigSetWifiActivityTest {
    /**
     * Compared with the component class of explicit intents. Other targets are matched by intent
     * action in route().
     */
    private static final String BLE = BleConfigStatusActivity.class.getName();
    private final Application app = RuntimeEnvironment.getApplication();
    private ConfigSetWifiActivity a;

    @Before
    public void setUp() throws Exception {
        hostOn();
        SimulatedBleDevice.freshManager(app);
    }

    @After
    public void tearDown() {
        // Turns model logging off after every test, because quickTopBarTouchesOpenModelLogMenu
        // switches it on through static fields that would otherwise carry into later tests.
        new BleNetConfig(app, null).enableModelLog(false, 0, null);
    }

    private void start(String model, String type, int from) {
        Intent i = new Intent(app, ConfigSetWifiActivity.class).putExtra("deviceModel", model)
                .putExtra("deviceAddType", type).putExtra("deviceConfigFrom", from)
                .putExtra("bleDeviceMac", "C0:FF:EE:00:00:01").putExtra("deviceOldModel", "old1")
                .putExtra("deviceId", "D1").putExtra("oper_type", 5);
        a = Robolectric.buildActivity(ConfigSetWifiActivity.class, i).setup().get();
    }

    private void start() {
        start("hdkkyq", "700", 1);
    }

    private TextView view(int id) {
        return a.findViewById(id);
    }

    private String text(int id) {
        return view(id).getText().toString();
    }

    /**
     * Moves the main looper clock forward by ms, running delayed work that falls due.
     */
    private void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Intent next() {
        view(R.id.bind_step2_btn).performClick();
        idle(10);
        // Returns null when a check failed and nothing was started. getNextStartedActivity removes
        // the intent it returns, so each call sees only what this click started.
        return shadowOf(a).getNextStartedActivity();
    }

    private void fails(int toast) {
        assertNull(next());
        assertEquals(app.getString(toast), getTextOfLatestToast());
    }

    private void wifiBroadcast(String ssid) {
        // 2437 MHz is a 2.4 GHz frequency. The connectivity broadcast lets the activity react to
        // the changed network.
        wifi(ssid, 2437);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
    }

    private Intent route(String model, String type, int from, String target, int configType) {
        start(model, type, from);
        Intent i = next();
        // Explicit intents are compared by class name, the others by action.
        assertEquals(target, i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        assertEquals(configType, i.getIntExtra("deviceConfigType", 0));
        return i;
    }

    private ListView openLogMenu() {
        // Four quick taps at the top bar's centre, alternating DOWN and UP with event time 0, open
        // the model-log dialog. Its title is checked before the item list is returned.
        View top = a.findViewById(R.id.top);
        for (int i = 0; i < 4; i++) {
            top.dispatchTouchEvent(MotionEvent.obtain(0, 0, i % 2 == 0 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_UP, top.getWidth() / 2f, top.getHeight() / 2f, 0));
        }
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(app.getString(R.string.model_log), ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
        return d.findViewById(R.id.lv_items);
    }

    @Test
    public void connectedSsidFillsAndLocksNameAndRefillsPasswordSavedForIt() {
        start();
        // The connected SSID fills the name field, which stays disabled while connected. The
        // password typed before next is saved and refilled on the next start for the same SSID. A
        // different SSID starts with an empty password.
        assertEquals(SSID, text(R.id.bind_wifi_name));
        assertFalse(view(R.id.bind_wifi_name).isEnabled());
        view(R.id.bind_wifi_password).setText("pw1");
        next();
        start();
        assertEquals("pw1", text(R.id.bind_wifi_password));
        wifi("Other", 2437);
        start();
        assertEquals("Other", text(R.id.bind_wifi_name));
        assertEquals("", text(R.id.bind_wifi_password));
    }

    @Test
    public void nextStopsAtEachFailingCheckAndWarnsOnceForNon24G() {
        start();
        // Each failing check stops next with its own toast, in this order: location, Wi-Fi off, no
        // active network, server not connected. Each condition is restored before the next one is
        // tested.
        location(false);
        fails(R.string.tip_location_permission_not_allowed);
        location(true);
        wifi(null, 0);
        fails(R.string.tip_wifi_not_open);
        wifi(SSID, 2437);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Removing the active network while keeping the Wi-Fi network info gives Wi-Fi without a
        // usable network. This reaches the network-unavailable check, not the Wi-Fi-off one.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        fails(R.string.tip_network_unavailable);
        wifi(SSID, 2437);
        RalvitraSDK.getMessageManager().setServerConnected(false);
        fails(R.string.tip_server_unconnect);
        RalvitraSDK.getMessageManager().setServerConnected(true);

        wifi(SSID, 5180);
        assertNull(next());
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.tv_i_know).performClick();
        assertFalse(d.isShowing());
        assertNotNull(next());
        assertSame(d, ShadowDialog.getLatestDialog());

        // An empty SSID leaves the name field editable, and next then fails with the empty-SSID
        // toast.
        wifi("", 2437);
        start();
        assertTrue(view(R.id.bind_wifi_name).isEnabled());
        fails(R.string.tip_wifi_SSID_null);
    }

    @Test
    public void nextRoutesByAddTypeWithAllExtrasAndSavesWifi() {
        start();
        view(R.id.bind_wifi_password).setText("pw1");
        Intent i = next();
        assertEquals(BLE, i.getComponent().getClassName());
        assertEquals(3, i.getIntExtra("deviceConfigType", 0));
        assertEquals(1, i.getIntExtra("deviceConfigFrom", 0));
        assertEquals(SSID, i.getStringExtra("wifiSSID"));
        assertEquals("pw1", i.getStringExtra("wifiPwd"));
        assertEquals("hdkkyq", i.getStringExtra("deviceModel"));
        assertEquals("C0:FF:EE:00:00:01", i.getStringExtra("bleDeviceMac"));
        assertEquals("old1", i.getStringExtra("deviceOldModel"));
        assertEquals("700", i.getStringExtra("deviceAddType"));
        assertEquals("D1", i.getStringExtra("deviceId"));
        assertEquals(5, i.getIntExtra("oper_type", 0));
        // Pressing next stores the SSID and password in PrefUtil under wifiSSID and wifiPassword.
        assertEquals(SSID, PrefUtil.getString("wifiSSID", null));
        assertEquals("pw1", PrefUtil.getString("wifiPassword", null));

        // Add types 400, 700 and 800, and type 100 from source 2, go to BleConfigStatusActivity
        // with config type 3. Type 900 goes to AP config with 2, and type 100 from source 1 goes
        // to smart config with 1. A null add type for apx100 is routed like 900, and the intent
        // carries "900".
        route("iyiilc", "400", 1, BLE, 3);
        route("mdl800", "800", 1, BLE, 3);
        assertEquals(2, route("dhm100", "100", 2, BLE, 3).getIntExtra("deviceConfigFrom", 0));
        route("apx100", "900", 1, "app_wifi_ap_config_status", 2);
        route("dhm100", "100", 1, "app_wifi_smart_config_status", 1);
        assertEquals("900", route("apx100", null, 1, "app_wifi_ap_config_status", 2)
                .getStringExtra("deviceAddType"));
    }

    @Test
    public void eyeTogglesPasswordAndWifiBroadcastsUpdateScreenAndIconOpensSettings() {
        start();
        TextView pwd = view(R.id.bind_wifi_password);
        // The eye button adds the visible-password variation to the password input type, and a
        // second click removes it.
        int hidden = TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD;
        a.findViewById(R.id.bind_device_hide_pwd).performClick();
        assertEquals(hidden | TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pwd.getInputType());
        a.findViewById(R.id.bind_device_hide_pwd).performClick();
        assertEquals(hidden, pwd.getInputType());

        // A broadcast with no SSID disables next and shows the error tip. A broadcast with a new
        // SSID, after 200 ms, fills the name, enables next again and restores the normal tip.
        wifiBroadcast(null);
        assertFalse(view(R.id.bind_step2_btn).isEnabled());
        assertEquals(app.getString(R.string.config_device_sel_err_tip1), text(R.id.tv_wifi_tip1));
        wifiBroadcast("Other");
        idle(200);
        assertEquals("Other", text(R.id.bind_wifi_name));
        assertTrue(view(R.id.bind_step2_btn).isEnabled());
        assertEquals(app.getString(R.string.config_device_sel_tip1), text(R.id.tv_wifi_tip1));

        // The icon beside the Wi-Fi name opens the system Wi-Fi settings.
        a.findViewById(R.id.img_to_wifi_setting).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void quickTopBarTouchesOpenModelLogMenu() throws Exception {
        start();
        BleConfigManager m = BleConfigManager.instance();
        // Private fields are read by reflection. The first menu item sets the manager's model-log
        // request flag, enables logging into the ModelLog folder under Constant.logDir, and shows
        // a toast. The second item opens "app_model_log_list".
        assertFalse((Boolean) getField(m, "needRequestReceiveModelLog"));
        openLogMenu().performItemClick(null, 0, 0);
        assertTrue((Boolean) getField(m, "needRequestReceiveModelLog"));
        Class<?> p = Class.forName("com.ralvitra.bleconfig.BleProtocolImpl");
        assertTrue((Boolean) getStaticField(p, "sModelLogEnable"));
        assertEquals(Constant.logDir + File.separator + "ModelLog", getStaticField(p, "sModelLogFolder"));
        assertEquals(app.getString(R.string.model_log_has_open), getTextOfLatestToast());

        openLogMenu().performItemClick(null, 1, 1);
        assertEquals("app_model_log_list", shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void messages3014And3022And9027CloseTheScreen() {
        // Message 3005 must leave the screen open, while 3014, 3022 and 9027 each finish it. A new
        // screen is started for every code.
        for (int what : new int[]{3014, 3022, 9027}) {
            start();
            MessageCenter.sendMsg(3005);
            idle(0);
            assertFalse(a.isFinishing());
            MessageCenter.sendMsg(what);
            idle(0);
            assertTrue(a.isFinishing());
        }
    }
}
