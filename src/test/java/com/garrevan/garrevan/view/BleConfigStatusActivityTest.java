/*
 * Robolectric tests that launch BleConfigStatusActivity with a Wi-Fi and device intent, let a
 * SimulatedBleDevice advertise, and then check the screen's three step icons, its error layout
 * with retry button, its toasts, and whether the device ends up in DeviceManager or the SDK device
 * cloud. Each test builds an intent with intent() and launches it with start(), which first tears
 * down any earlier controller. The tests then poll conditions with waitFor, each with a 5-second
 * limit. setUp resets the BLE manager, lifts the cloud bind limit and clears the cached
 * coordinates, so every test begins from the same state.
 */
package com.garrevan.garrevan.view;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.os.Looper.getMainLooper;
import static android.os.SystemClock.uptimeMillis;
import static com.garrevan.host.AppHost.PASSWORD;
import static com.garrevan.host.AppHost.SSID;
import static com.garrevan.host.AppHost.device;
import static com.garrevan.host.AppHost.hostOn;
import static com.ralvitra.bleconfig.SimulatedBleDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;

import com.garrevan.base.domain.Device;
import com.garrevan.base.util.AppData;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.service.DeviceManager;
import com.ralvitra.bleconfig.SimulatedBleDevice;
import com.zcyun.ralvitra.DeviceCloud;
import com.zcyun.ralvitra.MessageManager;
import com.zcyun.ralvitra.RalvitraSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BleConfigStatusActivityTest {
    /**
     * The SDK cloud and message manager are fetched once per test instance. Tests change their
     * bind limit, model maps and server connection to push the activity into success or failure
     * paths.
     */
    private final DeviceCloud cloud = RalvitraSDK.getDeviceCloud();
    private final MessageManager server = RalvitraSDK.getMessageManager();
    /**
     * Kept across start() calls so that close() can take the previous activity through pause, stop
     * and destroy before the next one is built. It is null until a test starts an activity.
     */
    private ActivityController<BleConfigStatusActivity> ctl;
    private BleConfigStatusActivity act;

    @Before
    public void setUp() throws Exception {
        SimulatedBleDevice.freshManager(hostOn());
        // With Integer.MAX_VALUE, binding never hits the limit unless a test lowers it, as
        // bindLimitOffersAResetThatClosesTheScreen does with 0.
        cloud.setBindLimit(Integer.MAX_VALUE);
        // Cleared so that networkLocationFixIsKeptForBinding proves its own fix filled the
        // coordinates, not a value left by an earlier test.
        AppData.latitude = AppData.longitude = null;
    }

    @After
    public void close() {
        if (ctl != null) {
            ctl.pause().stop().destroy();
        }
    }

    /**
     * SSID and password come from AppHost, deviceConfigFrom defaults to 2 and deviceConfigType is
     * always 3. A test that needs another source calls putExtra after this, because a later put
     * replaces the key. mac and id may be null, as for adds where the device id is not yet known.
     */
    private static Intent intent(int oper, String model, String type, String mac, String id) {
        return new Intent().putExtra("wifiSSID", SSID).putExtra("wifiPwd", PASSWORD)
                .putExtra("deviceModel", model).putExtra("deviceAddType", type).putExtra("bleDeviceMac", mac)
                .putExtra("deviceId", id).putExtra("oper_type", oper).putExtra("deviceConfigFrom", 2)
                .putExtra("deviceConfigType", 3);
    }

    private void start(Intent intent) {
        // Closing first lets a test call start() several times while only one activity stays
        // alive. setup() runs create, start, resume and make-visible.
        close();
        ctl = Robolectric.buildActivity(BleConfigStatusActivity.class, intent).setup();
        act = ctl.get();
    }

    private static SimulatedBleDevice on(String mac, String model) {
        // Builds the device with the "MTLINK" advertising name and starts advertising at once, so
        // it can be found whether the activity starts before or after it.
        SimulatedBleDevice d = device("MTLINK", mac, model);
        d.advertise();
        return d;
    }

    private void finished() throws InterruptedException {
        // Success paths end with the activity calling finish, so isFinishing is the signal polled
        // here.
        waitFor(act::isFinishing, 5000);
    }

    private void failed() throws InterruptedException {
        // Failure is detected when the error reason layout becomes visible, and the retry button
        // must then be visible too.
        waitFor(() -> shown(R.id.config_err_reason_layout), 5000);
        assertTrue(shown(R.id.retry_btn));
    }

    private boolean shown(int id) {
        return act.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int icon(int id) {
        // Returns the resource id the ImageView's drawable was created from, so tests can compare
        // it with R.drawable constants such as icon_finish.
        return shadowOf(((ImageView) act.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        act.findViewById(id).performClick();
    }

    private void toast(int res) throws InterruptedException {
        waitFor(() -> act.getString(res).equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    private static void idle(int seconds) {
        // Moves the main looper's clock forward by the given seconds, running delayed work that
        // falls due. idle(0) only runs work that is already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Sets the shadow adapter state and also sends ACTION_STATE_CHANGED, because the activity
     * reacts to the broadcast. idle(0) then delivers the receiver callback.
     */
    private void ble(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        act.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        idle(0);
    }

    private static Device bound(SimulatedBleDevice d) {
        // A null result means the device is not in DeviceManager's list, which the tests treat as
        // not bound.
        return DeviceManager.getInstance().getDevice(d.deviceId);
    }

    @Test
    public void addSendsWifiBindsTheDeviceAndCloses() throws Exception {
        // No device is advertising yet, so the first step still shows the not-started icon.
        start(intent(4, "mdl800", "800", "C0:FF:EE:01:00:01", null));
        assertEquals(R.drawable.icon_not_start, icon(R.id.img_conn_device));
        SimulatedBleDevice d = on("C0:FF:EE:01:00:01", "mdl800");
        finished();
        // The first message the device receives joins SSID, password and model as "WIFI
        // ssid/pwd/model".
        assertEquals("WIFI " + SSID + "/" + PASSWORD + "/mdl800", d.received.get(0));
        for (int id : new int[]{R.id.img_conn_device, R.id.img_send_info, R.id.img_device_conn_network}) {
            assertEquals(R.drawable.icon_finish, icon(id));
        }
        assertTrue(bound(d).isOnline());
    }

    @Test
    public void deniedLocationPermissionClosesTheScreen() throws Exception {
        // Permissions are denied before start, so the activity requests them with request code 4.
        // A denied result finishes it with the location toast.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        start(intent(4, "mdl800", "800", "C0:FF:EE:0A:00:01", null));
        assertEquals(4, shadowOf(act).getLastRequestedPermission().requestCode);
        act.onRequestPermissionsResult(4, new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(act.isFinishing());
        toast(R.string.tip_location_permission_not_allowed);
    }

    @Test
    public void bleOffTimeoutAndWrongPasswordFailAndRetryBinds() throws Exception {
        start(intent(4, "mdl800", "800", "C0:FF:EE:02:00:01", null));
        // Turning Bluetooth off while no device advertises leads straight to the failure layout.
        ble(false);
        failed();
        ble(true);
        // t0 is read from the shadow clock, which moves only through the idle calls below.
        long t0 = uptimeMillis();
        click(R.id.retry_btn);
        assertFalse(shown(R.id.config_err_reason_layout));
        // Steps forward one simulated second at a time, at most 200 times, until the failure
        // layout appears. The check below requires about 121 seconds, plus or minus one, between
        // the retry and the failure while nothing advertises.
        for (int i = 0; i < 200 && !shown(R.id.config_err_reason_layout); i++) {
            idle(1);
        }
        assertEquals(121, (uptimeMillis() - t0) / 1000, 1);
        assertTrue(shown(R.id.retry_btn));
        // After the timeout the connect step shows the not-finished icon. In the later
        // wrong-password failure the send step shows it instead, so the icons mark which stage
        // failed.
        assertEquals(R.drawable.icon_not_finish, icon(R.id.img_conn_device));
        SimulatedBleDevice d = on("C0:FF:EE:02:00:01", "mdl800");
        // A network password other than PASSWORD makes this retry fail at the send step. Restoring
        // the password lets the third retry bind.
        d.networkPassword = "other";
        click(R.id.retry_btn);
        assertFalse(shown(R.id.config_err_reason_layout));
        failed();
        assertEquals(R.drawable.icon_not_finish, icon(R.id.img_send_info));
        d.networkPassword = PASSWORD;
        click(R.id.retry_btn);
        finished();
        assertNotNull(bound(d));
    }

    @Test
    public void thirdModelIsMappedTakenFromTheConfigTypeOrFails() throws Exception {
        // The device advertises "th03". Because askForModel and thirdModel are set, the activity
        // looks up TM03 in the cloud model map and sends "mdl800", which the device stores in
        // receivedModel.
        cloud.putModelMap("TM03", "mdl800", "p8");
        SimulatedBleDevice d = on("C0:FF:EE:03:00:01", "th03");
        d.askForModel = true;
        d.thirdModel = "TM03";
        start(intent(4, "mdl800", "800", d.bleMac, null));
        finished();
        assertEquals("mdl800", d.receivedModel);
        assertNotNull(bound(d));

        // In the second round thirdModel is empty, deviceConfigFrom is 1, and the model comes from
        // the cloud config type "p7". The device gets a WIFI line ending in the deviceId's suffix
        // "yhsqgg" and a separate "MODEL hdkkyq/p7" line.
        cloud.putConfigType("hdkkyq", "p7");
        d.thirdModel = "";
        d.deviceId = "MT-03-yhsqgg";
        start(intent(4, "hdkkyq", "700", d.bleMac, null).putExtra("deviceConfigFrom", 1));
        finished();
        assertTrue(d.received.contains("WIFI " + SSID + "/" + PASSWORD + "/yhsqgg"));
        assertTrue(d.received.contains("MODEL hdkkyq/p7"));
        assertNotNull(bound(d));

        // In the third round, with id suffix "none" and no third model, configuration must fail
        // and the device must not be added.
        d.deviceId = "MT-03-none";
        start(intent(4, "mdl800", "800", d.bleMac, null));
        failed();
        assertNull(bound(d));
    }

    @Test
    public void otherOrUnsupportedModelIsNotBound() throws Exception {
        // The device advertises "hdkkyq" while the intent asks for "mdl800", which gives the
        // mismatch toast. A model nothing supports then fails with the add-failed toast and leaves
        // the screen open.
        SimulatedBleDevice d = on("C0:FF:EE:04:00:01", "hdkkyq");
        start(intent(4, "mdl800", "800", d.bleMac, null));
        toast(R.string.device_model_not_match);
        d.model = "zzz999";
        start(intent(4, "zzz999", "800", d.bleMac, null));
        failed();
        toast(R.string.tip_add_device_fail);
        assertFalse(act.isFinishing());
        assertNull(bound(d));
    }

    @Test
    public void deviceAlreadyInTheListIsNotBoundAgain() throws Exception {
        SimulatedBleDevice d = on("C0:FF:EE:05:00:01", "mdl800");
        // Putting the device in DeviceManager beforehand makes the activity finish with the
        // already-bound toast and never bind it in the cloud.
        DeviceManager.getInstance().addDevice(new Device(d.deviceId, true));
        start(intent(4, "mdl800", "800", d.bleMac, null));
        finished();
        toast(R.string.tip_user_device_binded);
        assertFalse(cloud.isBound(d.deviceId));
    }

    @Test
    public void updateWifiAndResetCloseOrFail() throws Exception {
        SimulatedBleDevice d = on("C0:FF:EE:06:00:01", "mdl800");
        // oper_type 5 with a known device id takes the Wi-Fi update path and finishes with the
        // update-success toast.
        start(intent(5, "mdl800", "800", d.bleMac, d.deviceId));
        finished();
        toast(R.string.tip_update_wifi_success);

        DeviceManager.getInstance().addDevice(new Device(d.deviceId, true));
        // oper_type 6 on a listed device finishes and removes it from DeviceManager. With the
        // server disconnected, the same call fails with the reset-failed toast and the screen
        // stays open.
        start(intent(6, "mdl800", "800", d.bleMac, d.deviceId));
        finished();
        assertNull(bound(d));

        server.setServerConnected(false);
        start(intent(6, "mdl800", "800", d.bleMac, d.deviceId));
        failed();
        toast(R.string.tip_reset_device_fail);
        assertFalse(act.isFinishing());
    }

    @Test
    public void bindLimitOffersAResetThatClosesTheScreen() throws Exception {
        // A bind limit of 0 makes binding stop at a dialog whose confirm button tries a reset.
        // With the server disconnected, the reset toasts reset_fail and keeps the dialog. Once the
        // server is back, the reset closes both the dialog and the screen without binding.
        cloud.setBindLimit(0);
        SimulatedBleDevice d = on("C0:FF:EE:07:00:01", "mdl800");
        start(intent(4, "mdl800", "800", d.bleMac, null));
        waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        server.setServerConnected(false);
        dialog.findViewById(R.id.tv_confirm).performClick();
        toast(R.string.reset_fail);
        assertTrue(dialog.isShowing());
        server.setServerConnected(true);
        dialog.findViewById(R.id.tv_confirm).performClick();
        finished();
        assertFalse(dialog.isShowing());
        assertNull(bound(d));
    }

    @Test
    public void unbindPushClosesUpdateAndSeeReasonOpensWeb() throws Exception {
        // No device advertises here. The see-reason link opens the "app_web" action with the
        // failure-reason URL.
        start(intent(5, "mdl800", "800", "C0:FF:EE:08:00:01", "MT-08"));
        click(R.id.tv_config_err_see_reason);
        Intent web = shadowOf(act).getNextStartedActivity();
        assertEquals("app_web", web.getAction());
        assertEquals(act.getString(R.string.url_config_device_fail_reason), web.getStringExtra("url"));
        // An unbind push for another id is ignored. Only the push that matches the intent's
        // deviceId closes the screen.
        server.pushDeviceStatus("MT-other", "unbind");
        idle(0);
        assertFalse(act.isFinishing());
        server.pushDeviceStatus("MT-08", "unbind");
        idle(0);
        assertTrue(act.isFinishing());
    }

    @Test
    public void networkLocationFixIsKeptForBinding() throws Exception {
        start(intent(4, "mdl800", "800", "C0:FF:EE:09:00:01", null));
        LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        // A network-provider fix is stored in AppData as strings, so 31.25 and 121.5 become
        // "31.25" and "121.5".
        shadowOf(lm).simulateLocation(fix);
        idle(0);
        assertEquals("31.25", AppData.latitude);
        assertEquals("121.5", AppData.longitude);
    }
}
