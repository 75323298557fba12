package com.ralvitra.bleconfig;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for a BLE provisioning device: it advertises its name and manufacturer data (company
 * id 0xFFFF, 6-byte Wi-Fi MAC, model) through ShadowBluetoothLeScanner, answers connectGatt
 * through ShadowBluetoothDevice's interceptor with the provisioning service, and speaks the
 * BleProtocolImpl frames by wrapping the app's BluetoothGattCallback. Its notifications, cut into
 * packets of packetSize bytes, and its connection answers are posted to the main looper, so a
 * test idles it (waitFor) to let the device talk.
 */
public class SimulatedBleDevice {
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public String name = "MTLINK";
    public String bleMac = "C0:FF:EE:00:00:01";
    /** 12 hex digits, as FoundDevice.getWifiMac() reports it. */
    public String wifiMac = "A0B1C2D3E4F5";
    public String model = "mdl001";
    public String thirdModel = "";
    public String pin = "";
    public boolean askForModel;
    public String deviceId = "dev-0001";
    public String key = "key-0001";
    public long timestamp = 1700000000000L;
    public String networkSsid = "HomeWifi";
    public String networkPassword = "secret123";
    /** The next N connectGatt calls answer with a disconnect instead of connecting. */
    public int dropConnections;
    public int packetSize = 20;
    /** Whole frames received, e.g. "WIFI HomeWifi/secret123/mdl001", "MODEL m/p", "SEARCH", "LOG 3". */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    public volatile String receivedModel;
    public volatile int packetsReceived;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream inBuffer = new ByteArrayOutputStream();

    /**
     * Makes the device visible to scans already running and to later ones, and lets it answer
     * connectGatt on adapter.getRemoteDevice(bleMac).
     */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(bleMac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), -50, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Name (AD 0x09) and manufacturer data (AD 0xFF). */
    byte[] scanRecord() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] modelBytes = model.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        out.write(modelBytes.length + 9);
        out.write(0xFF);
        out.write(0xFF);
        out.write(0xFF);
        for (int i = 0; i < 12; i += 2) {
            out.write(Integer.parseInt(wifiMac.substring(i, i + 2), 16));
        }
        out.write(modelBytes, 0, modelBytes.length);
        return out.toByteArray();
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattCallback app = shadowGatt.getGattCallback();
        if (dropConnections > 0) {
            dropConnections--;
            handler.post(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE,
                    BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleProtocolImpl.SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
                UUID.fromString(BleProtocolImpl.NOTIFY_CHAR_UUID), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        for (String uuid : new String[]{BleProtocolImpl.WRITE_CHAR_UUID, BleProtocolImpl.LOG_CHAR_UUID}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        shadowGatt.setGattCallback(new Link(app, gatt, notify));
        synchronized (this) {
            inBuffer.reset();
        }
        handler.post(() -> shadowGatt.notifyConnection(bleMac));
    }

    /** The device's end of one connection: sees what the app writes, passes every call on. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        final BluetoothGatt gatt;
        final BluetoothGattCharacteristic notify;

        Link(BluetoothGattCallback app, BluetoothGatt gatt, BluetoothGattCharacteristic notify) {
            this.app = app;
            this.gatt = gatt;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (CCCD.equals(descriptor.getUuid())
                    && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                send(this, BleProtocolImpl.RSP_READY, new byte[0]);
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            receive(this, characteristic.getUuid(), characteristic.getValue().clone());
            app.onCharacteristicWrite(g, characteristic, status);
        }
    }

    private synchronized void receive(Link link, UUID uuid, byte[] packet) {
        packetsReceived++;
        if (uuid.equals(UUID.fromString(BleProtocolImpl.LOG_CHAR_UUID))) {
            handle(link, packet[0], Arrays.copyOfRange(packet, 2, packet.length));
            return;
        }
        inBuffer.write(packet, 0, packet.length);
        byte[] data = inBuffer.toByteArray();
        if (data.length >= 2 && data.length >= 2 + (data[1] & 0xFF)) {
            inBuffer.reset();
            handle(link, data[0], Arrays.copyOfRange(data, 2, 2 + (data[1] & 0xFF)));
        }
    }

    private void handle(Link link, byte command, byte[] payload) {
        int[] pos = {0};
        switch (command) {
            case BleProtocolImpl.CMD_WIFI:
                String ssid = BleProtocolImpl.readString(payload, pos);
                String password = BleProtocolImpl.readString(payload, pos);
                String wifiModel = BleProtocolImpl.readString(payload, pos);
                received.add("WIFI " + ssid + "/" + password + "/" + wifiModel);
                if (!ssid.equals(networkSsid) || !password.equals(networkPassword)) {
                    sendStatus(link, 3);
                } else if (!askForModel && !wifiModel.equals(model)) {
                    sendStatus(link, 2);
                } else if (askForModel) {
                    sendStatus(link, 0);
                    send(link, BleProtocolImpl.RSP_MODEL_REQUEST, BleProtocolImpl.strings(thirdModel, pin));
                } else {
                    sendStatus(link, 0);
                    sendConnectedAndInfo(link);
                }
                break;
            case BleProtocolImpl.CMD_MODEL:
                receivedModel = BleProtocolImpl.readString(payload, pos);
                received.add("MODEL " + receivedModel + "/" + BleProtocolImpl.readString(payload, pos));
                model = receivedModel;
                sendConnectedAndInfo(link);
                break;
            case BleProtocolImpl.CMD_SEARCH:
                received.add("SEARCH");
                sendInfo(link);
                break;
            case BleProtocolImpl.CMD_LOG:
                int level = payload.length > 0 ? payload[0] : 0;
                received.add("LOG " + level);
                String text = "level " + level + ": " + String.join("; ", received);
                send(link, BleProtocolImpl.RSP_LOG, text.substring(0, Math.min(200, text.length()))
                        .getBytes(StandardCharsets.UTF_8));
                break;
            default:
                received.add("? " + command);
        }
    }

    private void sendStatus(Link link, int code) {
        send(link, BleProtocolImpl.RSP_STATUS, new byte[]{(byte) code});
    }

    private void sendConnectedAndInfo(Link link) {
        sendStatus(link, 1);
        sendInfo(link);
    }

    private void sendInfo(Link link) {
        byte[] strings = BleProtocolImpl.strings(deviceId, model, key);
        byte[] payload = Arrays.copyOf(strings, strings.length + 8);
        for (int i = 0; i < 8; i++) {
            payload[strings.length + i] = (byte) (timestamp >>> (56 - 8 * i));
        }
        send(link, BleProtocolImpl.RSP_DEVICE_INFO, payload);
    }

    /** Posts the frame to the main looper as notifications of at most packetSize bytes. */
    private void send(Link link, byte command, byte[] payload) {
        byte[] frame = BleProtocolImpl.frame(command, payload);
        for (int i = 0; i < frame.length; i += packetSize) {
            byte[] packet = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + packetSize));
            handler.post(() -> {
                link.notify.setValue(packet);
                link.app.onCharacteristicChanged(link.gatt, link.notify);
            });
        }
    }

    /**
     * Sets AppContextHolder.context and puts a new BleConfigManager in the singleton holder, so a
     * test gets a manager bound to its own Application and adapter. The old one's executor stops.
     */
    public static BleConfigManager freshManager(Context context) throws Exception {
        AppContextHolder.context = context.getApplicationContext();
        Field field = Class.forName(BleConfigManager.class.getName() + "$SingleDeviceManager")
                .getDeclaredField("manager");
        field.setAccessible(true);
        BleConfigManager old = (BleConfigManager) field.get(null);
        old.getScheduledExecutorService().shutdownNow();
        Constructor<BleConfigManager> constructor = BleConfigManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        BleConfigManager manager = constructor.newInstance();
        field.set(null, manager);
        return manager;
    }

    /** Idles the main looper until cond holds; fails after ms milliseconds. */
    public static void waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + ms + " ms");
            }
            Thread.sleep(10);
        }
    }
}
