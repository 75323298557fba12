/*
 * Robolectric tests of CategoryListActivity2, reached through AppHost.startLauncher, which lists
 * categories, scans for nearby BLE devices and routes taps to other screens by intent action or
 * component. start() waits until the category list has items. Tests then drive clicks, drags, back
 * presses, Bluetooth broadcasts and MessageCenter messages, and check the next started intent or
 * view visibility. The scan strip (ble_devcie_recyclerview) and the rescan list (rv_research) are
 * filled from SimulatedBleDevice adverts, but only devices whose model resolves to a category and
 * that are not already added appear there. One test chains ConfigSetWifiActivity and
 * BleConfigStatusActivity to check that a configured device is bound and then left out of later
 * scans.
 */
package com.garrevan.garrevan.view;

import static com.ralvitra.bleconfig.SimulatedBleDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garrevan.base.core.MessageCenter;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.AppData;
import com.garrevan.baseapp.R;
import com.garrevan.bean.CategoryScanBleDeviceBean;
import com.garrevan.garrevan.adapter.DeviceApi;
import com.garrevan.host.AppHost;
import com.ralvitra.bleconfig.SimulatedBleDevice;
import com.zcyun.ralvitra.RalvitraSDK;
import com.zcyun.ralvitra.bean.export.Category;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CategoryListActivity2Test {
    /**
     * Set in setUp from AppHost.hostOn so tests can send system broadcasts and deny permissions on
     * it.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppHost.hostOn();
        // Resets the BLE manager for this application so adverts from earlier tests are not seen.
        SimulatedBleDevice.freshManager(app);
    }

    private Activity start() throws Exception {
        Activity activity = AppHost.startLauncher();
        RecyclerView categories = activity.findViewById(R.id.category_list_rv);
        // Categories load asynchronously. Waiting for at least one item keeps clicks from landing
        // on an empty list.
        waitFor(() -> categories.getAdapter().getItemCount() > 0, 5000);
        return activity;
    }

    /**
     * Clicks the row at a position in any RecyclerView. The list is forced visible and laid out at
     * 1000 by 4000 pixels so that findViewHolderForAdapterPosition finds a bound holder. A
     * position outside the laid-out rows would return null and throw.
     */
    private static void click(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        list.setVisibility(View.VISIBLE);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @SuppressWarnings("unchecked")
    private static <T> BaseQuickAdapter<T, ?> adapter(Activity activity, int listId) {
        return (BaseQuickAdapter<T, ?>) ((RecyclerView) activity.findViewById(listId)).getAdapter();
    }

    private static void idle() {
        // Runs only work already due on the main looper, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void categoriesRouteByChildrenAndType() throws Exception {
        Activity activity = start();
        BaseQuickAdapter<Category, ?> categories = adapter(activity, R.id.category_list_rv);
        // The launcher shows six top categories, the first named "Dehumidifier".
        assertEquals(6, categories.getItemCount());
        assertEquals("Dehumidifier", categories.getItem(0).getName());

        // A category with children opens "app_category_list" with the children in data_json. A
        // leaf opens "app_add_guide" with its model, display name and deviceConfigFrom 1, and this
        // screen stays open. The item at position 4 opens "app_scan_code" and finishes this
        // screen.
        click(activity, R.id.category_list_rv, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("app_category_list", intent.getAction());
        assertTrue(intent.getStringExtra("data_json").contains("Dehumidifier Y"));

        click(activity, R.id.category_list_rv, 5);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("app_add_guide", intent.getAction());
        assertEquals("plg100", intent.getStringExtra("deviceModel"));
        assertEquals("Smart plug", intent.getStringExtra(CategoryListActivity2.EXTRA_DEVICE_MODEL_NAME));
        assertEquals(1, intent.getIntExtra("deviceConfigFrom", 0));
        assertFalse(activity.isFinishing());

        click(activity, R.id.category_list_rv, 4);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("app_scan_code", intent.getAction());
        assertEquals("scn002", intent.getStringExtra("deviceModel"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nearbyDevicesShowWhenTheirModelHasACategory() throws Exception {
        // Maps TH01 to "hdkkyq" in the cloud model map, so the "MTLINK_A_TH01_2" advert resolves
        // to a category.
        RalvitraSDK.getDeviceCloud().putModelMap("TH01", "hdkkyq", "1234");
        // Registers C0FFEE000019 as an already-added device, so the "mdl800" advert from
        // C0:FF:EE:00:00:19 is left out.
        DeviceApi.addDevice("C0FFEE000019", "mdl800", "k", "1", null, null, null);
        Activity activity = start();
        AppHost.device("MTLINK", "C0:FF:EE:00:00:11", "mdl800").advertise();
        AppHost.device("MTLINK_yhsqgg", "C0:FF:EE:00:00:12", "yhsqgg").advertise();
        AppHost.device("MTLINK_A_TH01_2", "C0:FF:EE:00:00:13", "th01").advertise();
        AppHost.device("MTLINK_B_ZZ9_2", "C0:FF:EE:00:00:14", "dhm100").advertise();
        // Of the six adverts only four appear. The "nomodel" one has no category and the :19 one
        // is already added.
        AppHost.device("MTLINK", "C0:FF:EE:00:00:15", "nomodel").advertise();
        AppHost.device("MTLINK", "C0:FF:EE:00:00:19", "mdl800").advertise();
        BaseQuickAdapter<CategoryScanBleDeviceBean, ?> strip = adapter(activity, R.id.ble_devcie_recyclerview);
        waitFor(() -> strip.getItemCount() == 4, 5000);
        idle();
        assertEquals(4, strip.getItemCount());
        assertEquals(4, adapter(activity, R.id.rv_research).getItemCount());

        // Each shown entry is keyed by MAC to "modelId/typeForConfig/parent name". For example,
        // the TH01 advert becomes "hdkkyq/700/Dehumidifier K".
        Map<String, String> shown = new HashMap<>();
        for (int i = 0; i < strip.getItemCount(); i++) {
            CategoryScanBleDeviceBean bean = strip.getItem(i);
            shown.put(bean.getDeviceMac(), bean.getCategory().getModelId() + "/" + bean.getTypeForConfig()
                    + "/" + bean.getParentCategory().getName());
        }
        assertEquals("mdl800/700/Heater M800", shown.get("C0:FF:EE:00:00:11"));
        assertEquals("yhsqgg/700/Dehumidifier", shown.get("C0:FF:EE:00:00:12"));
        assertEquals("hdkkyq/700/Dehumidifier K", shown.get("C0:FF:EE:00:00:13"));
        assertEquals("dhm100/100/Dehumidifier D100", shown.get("C0:FF:EE:00:00:14"));
        // The model-map lookup must leave the same entry object in AppContext.deviceModelMap and
        // AppData.modelMapCache.
        assertSame(AppContext.deviceModelMap.get("TH01"), AppData.modelMapCache.get("TH01"));

        // Tapping a strip entry skips the add guide and opens ConfigSetWifiActivity with the
        // device MAC, model, config type and deviceConfigFrom 2.
        click(activity, R.id.ble_devcie_recyclerview, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigSetWifiActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(strip.getItem(0).getDeviceMac(), intent.getStringExtra("bleDeviceMac"));
        assertEquals(strip.getItem(0).getCategory().getModelId(), intent.getStringExtra("deviceModel"));
        assertEquals(strip.getItem(0).getTypeForConfig(), intent.getStringExtra("deviceAddType"));
        assertEquals(2, intent.getIntExtra("deviceConfigFrom", 0));
    }

    @Test
    public void scanTimesOutAndFollowsBluetooth() throws Exception {
        Activity activity = start();
        // After 61 seconds with nothing found, the scan stops and the cannot-scan layout replaces
        // the search layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ble_can_not_scan_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ble_search_root_layout).getVisibility());

        // The re-search link starts a new scan, which picks up an advert made afterwards.
        activity.findViewById(R.id.tv_re_ble_search).performClick();
        AppHost.device("MTLINK", "C0:FF:EE:00:00:21", "mdl800").advertise();
        BaseQuickAdapter<CategoryScanBleDeviceBean, ?> strip = adapter(activity, R.id.ble_devcie_recyclerview);
        waitFor(() -> strip.getItemCount() == 1, 5000);

        // Turning Bluetooth off on the adapter and sending the broadcast empties the strip and
        // shows the cannot-scan layout again.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertEquals(0, strip.getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ble_can_not_scan_layout).getVisibility());
    }

    @Test
    public void bluetoothOffOffersToTurnItOn() throws Exception {
        // With Bluetooth off at launch, the screen shows a dialog whose open button enables the
        // adapter. The test then sends STATE_ON itself, and a new advert appears in the strip.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity activity = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_open_ble).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        AppHost.device("MTLINK", "C0:FF:EE:00:00:31", "mdl800").advertise();
        waitFor(() -> adapter(activity, R.id.ble_devcie_recyclerview).getItemCount() == 1, 5000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ble_search_root_layout).getVisibility());
    }

    @Test
    @Config(qualifiers = "w360dp-h720dp")
    public void searchAndRescanPanelsCloseBeforeTheScreen() throws Exception {
        Activity activity = start();
        EditText search = activity.findViewById(R.id.edit_search);
        // Focusing the search field opens the search panel. Typing "Heater" leaves two matches,
        // and tapping the first opens the add guide with model htr900 and add type 900.
        search.requestFocus();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_root_layout).getVisibility());
        search.setText("Heater");
        BaseQuickAdapter<Category, ?> results = adapter(activity, R.id.rv_search);
        assertEquals(2, results.getItemCount());
        assertEquals("Heater H900", results.getItem(0).getName());
        click(activity, R.id.rv_search, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("app_add_guide", intent.getAction());
        assertEquals("htr900", intent.getStringExtra("deviceModel"));
        assertEquals("900", intent.getStringExtra("deviceAddType"));

        // Back first closes the open panel and clears the search text, then the rescan panel. Only
        // when no panel is open does back finish the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.search_root_layout).getVisibility());
        assertEquals("", search.getText().toString());
        AppHost.device("MTLINK", "C0:FF:EE:00:00:51", "mdl800").advertise();
        // An upward drag on the category list hides the BLE panel. A downward drag shows it again
        // with the refresh icon, which opens the rescan panel listing the advertised device.
        swipe(activity, -300);
        assertEquals(View.GONE, activity.findViewById(R.id.ble_root_layout).getVisibility());
        swipe(activity, 300);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ble_root_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_ble_reflesh).getVisibility());
        activity.findViewById(R.id.img_ble_reflesh).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ble_rescan_layout).getVisibility());
        waitFor(() -> adapter(activity, R.id.rv_research).getItemCount() == 1, 5000);
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.ble_rescan_layout).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** A finger's drag on the category list, dy pixels down (negative: up). */
    private static void swipe(Activity activity, int dy) {
        View list = activity.findViewById(R.id.category_list_rv);
        int[] at = new int[2];
        list.getLocationInWindow(at);
        // Touches start at the centre of the list, in window coordinates.
        float x = at[0] + list.getWidth() / 2f;
        float y = at[1] + list.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Sends twelve events 10 ms apart: DOWN at i=0, MOVE for i from 1 to 10, each a tenth of
        // dy further, and UP at i=11 at the full dy. For dy=-300 the finger moves up in 30-pixel
        // steps to 300 pixels above the start.
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, x, y + dy * Math.min(i, 10) / 10f, 0));
        }
        // Runs the looper work posted while the gesture was handled, before the caller checks
        // visibility.
        idle();
    }

    @Test
    public void pickedDeviceIsConfiguredBoundAndNotOfferedAgain() throws Exception {
        // The picked device asks for its model and, through config type "p7", must receive "MODEL
        // hdkkyq/p7". The other device advertises at the same time and must receive nothing.
        RalvitraSDK.getDeviceCloud().putConfigType("hdkkyq", "p7");
        SimulatedBleDevice picked = AppHost.device("MTLINK_yhsqgg", "C0:FF:EE:00:00:41", "yhsqgg");
        picked.askForModel = true;
        picked.advertise();
        SimulatedBleDevice other = AppHost.device("MTLINK", "C0:FF:EE:00:00:42", "mdl800");
        other.advertise();
        Activity activity = start();
        BaseQuickAdapter<CategoryScanBleDeviceBean, ?> strip = adapter(activity, R.id.ble_devcie_recyclerview);
        waitFor(() -> strip.getItemCount() == 2, 5000);
        // Strip order is not fixed, so the picked device's row is found by its MAC.
        click(activity, R.id.ble_devcie_recyclerview, picked.bleMac.equals(strip.getItem(0).getDeviceMac()) ? 0 : 1);
        // Each screen's started intent is fed into Robolectric in turn, ConfigSetWifiActivity and
        // then BleConfigStatusActivity, to run the whole flow.
        Activity wifi = Robolectric.buildActivity(ConfigSetWifiActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ((EditText) wifi.findViewById(R.id.bind_wifi_password)).setText(AppHost.PASSWORD);
        wifi.findViewById(R.id.bind_step2_btn).performClick();
        idle();
        Activity ble = Robolectric.buildActivity(BleConfigStatusActivity.class,
                shadowOf(wifi).getNextStartedActivity()).setup().get();
        waitFor(ble::isFinishing, 5000);
        assertTrue(picked.received.contains("MODEL hdkkyq/p7"));
        assertTrue(RalvitraSDK.getDeviceCloud().isBound(picked.deviceId));
        assertTrue(other.received.isEmpty());

        // A fresh launch after binding shows only the other device. Idling one more second checks
        // that the bound device does not come back late.
        BaseQuickAdapter<CategoryScanBleDeviceBean, ?> next = adapter(start(), R.id.ble_devcie_recyclerview);
        waitFor(() -> next.getItemCount() == 1, 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, next.getItemCount());
        assertEquals(other.bleMac, next.getItem(0).getDeviceMac());
    }

    @Test
    public void helpLinksOpenTheWebScreen() throws Exception {
        Activity activity = start();
        activity.findViewById(R.id.tv_scan_no_device_reason).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("app_web", intent.getAction());
        assertEquals(activity.getString(R.string.url_can_not_find_ble_device_reason), intent.getStringExtra("url"));
        assertEquals(activity.getString(R.string.find_nearby_ble_device), intent.getStringExtra("title"));
        activity.findViewById(R.id.img_scan).performClick();
        assertEquals("app_scan_code", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void locationAndPermissionGateTheScreen() throws Exception {
        // With location off, a dialog appears whose negative button toasts that location is not
        // allowed and finishes the screen. With location on but permissions denied, an empty
        // result for request code 4 also finishes it.
        AppHost.location(false);
        Activity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.tip_location_permission_not_allowed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        AppHost.location(true);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        activity = start();
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(4, new String[0], new int[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingMessagesFinishTheScreen() throws Exception {
        // Each of these codes sent through MessageCenter finishes the screen. A new screen is
        // started for every code because the previous one is already finishing.
        for (int what : new int[]{1001, 1021, 3014, 3022}) {
            Activity activity = start();
            MessageCenter.sendMsg(what);
            idle();
            assertTrue("message " + what, activity.isFinishing());
        }
    }
}
