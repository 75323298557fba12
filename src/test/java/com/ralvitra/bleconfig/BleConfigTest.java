/*
 * Drives BleNetConfig and BleConfigManager under Robolectric against a SimulatedBleDevice and
 * checks the whole provisioning exchange: scanning and FoundDevice parsing, connecting and sending
 * Wi-Fi credentials, packet splitting and reassembly, write queuing, reconnects, Bluetooth and
 * location state, and module logging. Each test gets a fresh manager from
 * SimulatedBleDevice.freshManager and a BleNetConfig whose listener is a Recorder. Results are
 * read from the Recorder and from the simulated device's counters and received frames. Callbacks
 * arrive on other threads, so tests poll with waitFor, and advertising() advances the main looper
 * so scan results and posted work are delivered.
 */
package com.ralvitra.bleconfig;

import static com.ralvitra.bleconfig.BleNetConfig.ConfigMessage.BLE_OFF;
import static com.ralvitra.bleconfig.BleNetConfig.ConfigMessage.BLE_ON;
import static com.ralvitra.bleconfig.BleNetConfig.ConfigMessage.CONFIG_FAIL;
import static com.ralvitra.bleconfig.BleNetConfig.ConfigMessage.CONFIG_SUCCESS;
import static com.ralvitra.bleconfig.BleNetConfig.ConfigMessage.CONN_DEVICE_SUCCESS;
import static com.ralvitra.bleconfig.BleNetConfig.ConfigMessage.DEVICE_CONN_SERVER_SUCCESS;
import static com.ralvitra.bleconfig.SimulatedBleDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.garrevan.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects every ConfigListener callback so the tests can assert on what the library reported
     * and in what order.
     */
    private final Recorder rec = new Recorder();
    /**
     * Device side of each exchange; tests set its fields (name, dropConnections, askForModel)
     * before it advertises and read back what it received.
     */
    private final SimulatedBleDevice dev = new SimulatedBleDevice();
    private BleConfigManager manager;
    private BleNetConfig config;

    @Before
    public void setUp() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The tests treat manager and config as one pipeline: messages raised inside manager, such
        // as by mReconnectDeviceRunnable, reach rec, which is only passed to config.
        manager = SimulatedBleDevice.freshManager(app);
        config = new BleNetConfig(app, rec);
    }

    @After
    public void tearDown() {
        // Switches module logging off after every test, undoing the enableModelLog(true, ...) call
        // in moduleLogLandsInTheFolder.
        config.enableModelLog(false, 0, null);
    }

    /**
     * Returns once any of three outcomes is recorded: device info on success, a third-model
     * request when the device asks the app for a model, or CONFIG_FAIL; callers then assert which
     * one happened.
     */
    private void configure(String password) throws InterruptedException {
        dev.advertise();
        config.startConfig("MTLINK", dev.bleMac, dev.model, null, dev.networkSsid, password);
        waitFor(() -> rec.info != null || rec.thirdModel != null || rec.messages.contains(CONFIG_FAIL), 5000);
    }

    /**
     * Checks that the device info matches the simulated device's id, model, key and timestamp, and
     * that only the three success messages arrived.
     */
    private void assertConfigured() throws InterruptedException {
        // CONN_DEVICE_SUCCESS is reported on the manager's executor thread, after READY is posted.
        waitFor(() -> rec.messages.size() >= 3, 2000);
        assertEquals(dev.deviceId, rec.info.getDeviceId());
        assertEquals(dev.model, rec.info.getDeviceModel());
        assertEquals(dev.key, rec.info.getKey());
        assertEquals(dev.timestamp, rec.info.getTimestamp());
        // Size 3 together with the EnumSet comparison means each success message came exactly
        // once, in any order; the set alone would hide a duplicate.
        assertEquals(3, rec.messages.size());
        assertEquals(EnumSet.of(CONN_DEVICE_SUCCESS, CONFIG_SUCCESS, DEVICE_CONN_SERVER_SUCCESS),
                EnumSet.copyOf(rec.messages));
    }

    @Test
    public void longFramesGoOutInPacketsAndNotificationsAreReassembled() throws Exception {
        // askForModel makes configure stop at the third-model request, so rec.info is still null
        // when the long frame is sent.
        dev.askForModel = true;
        configure(dev.networkPassword);
        // Packets from the configure exchange are subtracted, so only the model frame is counted:
        // its long model name and pin must go out as exactly three packets.
        int before = dev.packetsReceived;
        DeviceModelInfo info = new DeviceModelInfo();
        info.setDeviceModel("a-model-name-longer-than-one-packet");
        info.setDevicePin("pin");
        manager.sendDeviceModelInfo(info);
        waitFor(() -> rec.info != null, 2000);
        assertEquals(3, dev.packetsReceived - before);
        assertEquals("a-model-name-longer-than-one-packet", dev.receivedModel);
        // The device's reply repeats the long name, so it also spans several notifications that
        // must be reassembled before rec.info is set.
        assertEquals("a-model-name-longer-than-one-packet", rec.info.getDeviceModel());
    }

    @Test
    public void foundDeviceReadsManufacturerData() {
        dev.name = "MTLINK_ab_tm1";
        // The simulated scan record carries the Wi-Fi MAC and model in its manufacturer data,
        // which FoundDevice must extract.
        FoundDevice found = new FoundDevice(dev.scanRecord(), -40, "MTLINK", "MTLINK_ab_tm1", dev.bleMac);
        assertEquals("MTLINK_ab_tm1", found.getDeviceName());
        assertEquals(dev.bleMac, found.getDeviceMac());
        assertEquals(dev.wifiMac, found.getWifiMac());
        assertEquals(dev.model, found.getDeviceModel());
        // One advertising structure: length 3, type 0x09 (Complete Local Name), "AB", and no
        // manufacturer data. With an empty name argument the prefix is reported even though the
        // record carries a local name, and the Wi-Fi MAC and model are null.
        FoundDevice bare = new FoundDevice(new byte[]{3, 0x09, 'A', 'B'}, -40, "MTLINK", "", dev.bleMac);
        assertEquals("MTLINK", bare.getDeviceName());
        assertNull(bare.getWifiMac());
        assertNull(bare.getDeviceModel());
    }

    /**
     * Advances the main looper's clock by 500 ms so that queued scan results and delayed posts run
     * before the assertions.
     */
    private static void advertising() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void justFindDeviceReportsPrefixMatchOnce() {
        dev.name = "MTLINK_ab_tm1";
        dev.advertise();
        AppHost.device("OTHER", "C0:FF:EE:00:00:02", "mdl001").advertise();
        config.justFindDevice("MTLINK");
        advertising();
        // Only the MTLINK-prefixed device is reported; OTHER is filtered out, and a size of 1 also
        // rules out a second report of dev.
        assertEquals(1, rec.found.size());
        assertEquals(dev.bleMac, rec.found.get(0).getDeviceMac());
        assertEquals(dev.wifiMac, rec.found.get(0).getWifiMac());
    }

    @Test
    public void justFindDeviceByExactNameOemSplitNameAndFallback() {
        SimulatedBleDevice oem = AppHost.device("SampleBoard-DEV-01", "C0:FF:EE:00:00:03", "mdl001");
        dev.name = "MTLINK_x";
        // Exact-name search: MTLINK_x matches by full name, and the OEM device is reported with
        // "DEV", the middle part of its dash-separated name.
        manager.justFoundDevice("MTLINK_x");
        dev.advertise();
        oem.advertise();
        advertising();
        assertEquals(2, rec.found.size());
        assertEquals("MTLINK_x", rec.found.get(0).getDeviceName());
        assertEquals("DEV", rec.found.get(1).getDeviceName());
        assertEquals(oem.bleMac, rec.found.get(1).getDeviceMac());

        AppHost.device("MTLINK", "C0:FF:EE:00:00:04", "mdl001").advertise();
        AppHost.device(null, "C0:FF:EE:00:00:05", "mdl001").advertise();
        rec.found.clear();
        // With a null filter exactly two reports arrive and one must be the device named plain
        // MTLINK; the assertions leave the other one open.
        config.justFindDevice(null);
        advertising();
        assertEquals(2, rec.found.size());
        assertTrue(rec.found.stream().anyMatch(f -> f.getDeviceMac().equals("C0:FF:EE:00:00:04")));
    }

    @Test
    public void packetsQueuedWhileOneIsInFlightWaitForItsWrite() {
        List<byte[]> written = new ArrayList<>();
        // The test's own callback records each value that the Robolectric GATT reports as written,
        // which is how the test sees what left the manager.
        BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(dev.bleMac)
                .connectGatt(app, false, new BluetoothGattCallback() {
                    @Override
                    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                        written.add(c.getValue());
                    }
                });
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString(BleProtocolImpl.WRITE_CHAR_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Adding the characteristic to a service gives it a service, which Android's
        // writeCharacteristic needs before it will write.
        new BluetoothGattService(UUID.fromString(BleProtocolImpl.SERVICE_UUID), 0).addCharacteristic(write);
        // The connection and characteristic are injected directly, so the test exercises only the
        // write queue and skips connecting.
        manager.mBluetoothGatt = gatt;
        manager.mWriteCharacteristic = write;
        byte[] p1 = {1}, p2 = {2}, p3 = {3}, p4 = {4};
        // Trace: p1 goes out at once; the first completion releases p2; p3 and p4 then queue
        // behind the in-flight p2, so only p1 and p2 are written until two more completions
        // arrive.
        manager.writeData(List.of(p1, p2));
        manager.mGattCallback.onCharacteristicWrite(gatt, write, BluetoothGatt.GATT_SUCCESS);
        manager.writeData(List.of(p3, p4));
        // List equality compares byte[] elements by reference, so these assertions pass only if
        // getValue() returns the very arrays handed to writeData.
        assertEquals(List.of(p1, p2), written);
        manager.mGattCallback.onCharacteristicWrite(gatt, write, BluetoothGatt.GATT_SUCCESS);
        manager.mGattCallback.onCharacteristicWrite(gatt, write, BluetoothGatt.GATT_SUCCESS);
        assertEquals(List.of(p1, p2, p3, p4), written);
    }

    @Test
    public void searchInfoIsAnsweredWithDeviceInfo() throws Exception {
        configure(dev.networkPassword);
        // Cleared so the wait below sees the answer to the search request rather than the info
        // left over from configuration.
        rec.info = null;
        manager.sendDeviceSearchInfo(new DeviceSearchReq());
        waitFor(() -> rec.info != null, 2000);
        assertTrue(dev.received.contains("SEARCH"));
    }

    @Test
    public void reconnectGivesUpAfterTwentyTries() {
        manager.mReConnectCount = 20;
        manager.mNeedReConnect = true;
        // Run directly on the test thread with the count already at 20, the runnable must give up:
        // it reports only CONFIG_FAIL and resets the count to 0.
        manager.mReconnectDeviceRunnable.run();
        assertEquals(List.of(CONFIG_FAIL), rec.messages);
        assertEquals(0, manager.mReConnectCount);
    }

    @Test
    public void startConfigConnectsSendsWifiAndReceivesDeviceInfo() throws Exception {
        configure(dev.networkPassword);
        assertConfigured();
        // dev.received holds the device's text form of each frame; the first must be the Wi-Fi
        // frame carrying SSID, password and model.
        assertEquals("WIFI HomeWifi/secret123/mdl001", dev.received.get(0));
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        configure("wrong");
        assertTrue(rec.messages.contains(CONFIG_FAIL));
        assertNull(rec.info);
    }

    @Test
    public void deviceAskingForModelGetsItFromTheApp() throws Exception {
        dev.askForModel = true;
        dev.thirdModel = "tm1";
        dev.pin = "p1";
        configure(dev.networkPassword);
        // The Recorder joins third model and pin with "/", so this checks that both arrived from
        // the device.
        assertEquals("tm1/p1", rec.thirdModel);
        DeviceModelInfo info = new DeviceModelInfo();
        info.setDeviceModel("mdl002");
        info.setDevicePin("p1");
        // The app answers the request with a different model, and the device info returned
        // afterwards must carry it.
        config.sendDeviceModelInfo(info);
        waitFor(() -> rec.info != null, 2000);
        assertEquals("mdl002", rec.info.getDeviceModel());
    }

    @Test
    public void droppedLinkIsReconnected() throws Exception {
        dev.dropConnections = 1;
        configure(dev.networkPassword);
        assertConfigured();
        // The single planned drop is used up, and the two GATT objects are the dropped link and
        // the reconnection.
        assertEquals(0, dev.dropConnections);
        assertEquals(2, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(dev.bleMac))
                .getBluetoothGatts().size());
    }

    @Test
    public void stoppedConfigDoesNotReconnect() throws Exception {
        dev.dropConnections = 1;
        dev.advertise();
        config.startConfig("MTLINK", dev.bleMac, dev.model, null, dev.networkSsid, dev.networkPassword);
        // Waits until the planned drop has happened and the manager has released its GATT, so
        // stopConfig lands while a reconnect is pending.
        waitFor(() -> dev.dropConnections == 0 && manager.mBluetoothGatt == null, 5000);
        config.stopConfig();
        // The real-time sleep covers work on background threads and advertising() covers delayed
        // main-looper tasks, so a reconnect scheduled in either way would show up below.
        Thread.sleep(1500);
        advertising();
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(dev.bleMac))
                .getBluetoothGatts().size());
        // A single GATT, no scan callbacks left registered and no frame received by the device
        // together show that nothing ran after stopConfig.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertTrue(dev.received.isEmpty());
    }

    @Test
    public void bleBroadcastsAndStateQueries() throws Exception {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(false);
        assertFalse(manager.isBleEnable());
        // The state-change broadcasts are sent by hand; the OFF and ON broadcasts must turn into
        // BLE_OFF and BLE_ON in that order.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // openBle must report success and actually enable the adapter before the ON broadcast is
        // sent.
        assertTrue(manager.openBle());
        assertTrue(manager.isBleEnable());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        waitFor(() -> rec.messages.size() == 2, 2000);
        assertEquals(List.of(BLE_OFF, BLE_ON), rec.messages);

        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Network location alone counts as location being on; with both providers off it counts as
        // off.
        assertTrue(manager.isLocationServiceOpen());
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(manager.isLocationServiceOpen());

        assertTrue(manager.isSupportBle());
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // A new manager is created after Bluetooth support is switched off, and it must report no
        // BLE support.
        assertFalse(SimulatedBleDevice.freshManager(app).isSupportBle());
    }

    @Test
    public void moduleLogLandsInTheFolder() throws Exception {
        File folder = new File(app.getCacheDir(), "ModelLog");
        // Level 3 both heads the log line and is sent to the device as "LOG 3"; logging is set up
        // before configure so the Wi-Fi frame gets logged.
        config.enableModelLog(true, 3, folder.getPath());
        config.requestReceiveModelLog(true);
        configure(dev.networkPassword);
        File log = new File(folder, BleProtocolImpl.MODEL_LOG_FILE);
        waitFor(log::exists, 2000);
        assertTrue(new String(Files.readAllBytes(log.toPath())).startsWith("level 3: WIFI HomeWifi"));
        assertTrue(dev.received.contains("LOG 3"));
    }

    /**
     * Listener used by every test. Lists are synchronized and fields volatile because callbacks
     * come from the main looper and the manager's executor while the test thread polls them.
     */
    static class Recorder implements ConfigListener {
        final List<BleNetConfig.ConfigMessage> messages = Collections.synchronizedList(new ArrayList<>());
        final List<FoundDevice> found = Collections.synchronizedList(new ArrayList<>());
        volatile DeviceSearchRspInfo info;
        volatile String thirdModel;

        @Override
        public void onFindDevice(FoundDevice device) {
            found.add(device);
        }

        @Override
        public void onConfig(BleNetConfig.ConfigMessage configMessage) {
            messages.add(configMessage);
        }

        @Override
        public void onReceiveThirdModel(String thirdModel, String pin) {
            this.thirdModel = thirdModel + "/" + pin;
        }

        @Override
        public void onReceiveDeviceInfo(DeviceSearchRspInfo deviceSearchRspInfo) {
            info = deviceSearchRspInfo;
        }
    }
}
