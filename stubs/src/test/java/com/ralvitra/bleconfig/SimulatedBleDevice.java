/*
 * Imitates a provisioning device on Robolectric's Bluetooth shadows. advertise registers the
 * device with the scanner and the connect interceptor, and each connection builds the service and
 * wraps the app's callback in a Link. Frames the app writes are handled, and answers go back as
 * notification packets. received, packetsReceived and model persist across connections, while
 * inBuffer is reset and link replaced on each new one, so only the latest link gets answers.
 */
package com.ralvitra.bleconfig;

import static com.ralvitra.bleconfig.BleProtocolImpl.*;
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

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for a BLE provisioning device: advertises (ShadowBluetoothLeScanner) its name and
 * manufacturer data (company 0xFFFF, Wi-Fi MAC, model), answers connectGatt (ShadowBluetoothDevice
 * interceptor) with the provisioning service and speaks BleProtocolImpl's frames by wrapping the
 * app's BluetoothGattCallback. Its answers go to the main looper in 20-byte packets: idle it.
 * Each then runs on a binder thread while the main thread waits, as Android calls GATT callbacks
 * off the main thread (the app's runOnUiThread posts instead of running at once).
 */
public class SimulatedBleDevice {
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final long ADVERTISING_MS = 100;

    public String name = "MTLINK";
    public String bleMac = "C0:FF:EE:00:00:01";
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
    /** The next N connectGatt calls get a disconnect instead of a connection. */
    public int dropConnections;
    /** Frames received: "WIFI ssid/password/model", "MODEL model/pin", "SEARCH", "LOG level". */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    public volatile String receivedModel;
    public volatile int packetsReceived;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private static final ExecutorService binder = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "gatt-binder");
        thread.setDaemon(true);
        return thread;
    });
    private final ByteArrayOutputStream inBuffer = new ByteArrayOutputStream();
    private Link link;

    /**
     * Advertises from the main looper every ADVERTISING_MS, the first time one interval from now,
     * to the scans running then (never inside startScan, as a radio does); answers connectGatt
     * from now on.
     */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(bleMac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), -50, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (ScanCallback callback : scanner.getScanCallbacks()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
                handler.postDelayed(this, ADVERTISING_MS);
            }
        }, ADVERTISING_MS);
    }

    /** Name (AD 0x09; empty for a nameless device), then manufacturer data (AD 0xFF). */
    byte[] scanRecord() {
        byte[] nameBytes = (name == null ? "" : name).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        // The length byte counts the type byte, the two company bytes, six MAC bytes and the
        // model, so mdl800 gives 15.
        out.write(model.length() + 9);
        out.write(0xFF);
        out.write(0xFF);
        out.write(0xFF);
        for (int i = 0; i < 12; i += 2) {
            out.write(Integer.parseInt(wifiMac.substring(i, i + 2), 16));
        }
        out.writeBytes(model.getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }

    private synchronized void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattCallback app = shadowGatt.getGattCallback();
        // A dropped attempt gets only a GATT_FAILURE disconnect and builds no service, so the next
        // call sets the link up afresh.
        if (dropConnections > 0) {
            dropConnections--;
            post(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE,
                    BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(NOTIFY_CHAR_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        for (String uuid : new String[]{WRITE_CHAR_UUID, LOG_CHAR_UUID}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        link = new Link(app, gatt, notify);
        shadowGatt.setGattCallback(link);
        inBuffer.reset();
        handler.post(() -> shadowGatt.notifyConnection(bleMac));
    }

    /** The device's end of one link: sees what the app writes and passes every call on. */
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
            // Posted: ShadowBluetoothGatt.disconnect() calls back at once, Android does not.
            post(() -> app.onConnectionStateChange(g, status, newState));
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
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                send(RSP_READY, new byte[0]);
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            receive(characteristic.getUuid().toString(), characteristic.getValue().clone());
            app.onCharacteristicWrite(g, characteristic, status);
        }
    }

    /** Packets on the write characteristic are joined into frames; LOG comes whole. */
    private synchronized void receive(String uuid, byte[] packet) {
        packetsReceived++;
        if (!uuid.equals(LOG_CHAR_UUID)) {
            inBuffer.writeBytes(packet);
            packet = inBuffer.toByteArray();
        }
        // Byte 1 is the payload length, so a frame starting [cmd, 5] waits until seven bytes have
        // arrived; any bytes past that length are dropped with the buffer.
        if (packet.length >= 2 && packet.length >= 2 + (packet[1] & 0xFF)) {
            inBuffer.reset();
            handle(packet[0], Arrays.copyOfRange(packet, 2, 2 + (packet[1] & 0xFF)));
        }
    }

    private void handle(byte command, byte[] payload) {
        int[] pos = {0};
        if (command == CMD_WIFI) {
            String ssid = readString(payload, pos);
            String password = readString(payload, pos);
            String wifiModel = readString(payload, pos);
            received.add("WIFI " + ssid + "/" + password + "/" + wifiModel);
            // Status 3 means a wrong network and 2 a model mismatch, checked only when the device
            // does not ask for a model; 0 is success.
            int status = !ssid.equals(networkSsid) || !password.equals(networkPassword) ? 3
                    : !askForModel && !wifiModel.equals(model) ? 2 : 0;
            send(RSP_STATUS, new byte[]{(byte) status});
            if (status == 0 && askForModel) {
                send(RSP_MODEL_REQUEST, strings(thirdModel, pin));
            } else if (status == 0) {
                sendInfo(true);
            }
        } else if (command == CMD_MODEL) {
            model = receivedModel = readString(payload, pos);
            received.add("MODEL " + model + "/" + readString(payload, pos));
            sendInfo(true);
        } else if (command == CMD_SEARCH) {
            received.add("SEARCH");
            sendInfo(false);
        } else if (command == CMD_LOG) {
            received.add("LOG " + payload[0]);
            String text = "level " + payload[0] + ": " + String.join("; ", received);
            send(RSP_LOG, text.substring(0, Math.min(200, text.length())).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** DEVICE_INFO, after STATUS 1 (connected to the server) when withStatus. */
    private void sendInfo(boolean withStatus) {
        if (withStatus) {
            send(RSP_STATUS, new byte[]{1});
        }
        byte[] strings = strings(deviceId, model, key);
        byte[] payload = Arrays.copyOf(strings, strings.length + 8);
        for (int i = 0; i < 8; i++) {
            // The timestamp is written big-endian, most significant byte first.
            payload[strings.length + i] = (byte) (timestamp >>> (56 - 8 * i));
        }
        send(RSP_DEVICE_INFO, payload);
    }

    /** Posts the frame to the main looper as notifications of at most 20 bytes. */
    private void send(byte command, byte[] payload) {
        Link to = link;
        byte[] frame = frame(command, payload);
        for (int i = 0; i < frame.length; i += 20) {
            byte[] packet = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20));
            post(() -> {
                to.notify.setValue(packet);
                to.app.onCharacteristicChanged(to.gatt, to.notify);
            });
        }
    }

    /** Posts r to the main looper, where it runs on the binder thread while the main thread waits. */
    private void post(Runnable r) {
        // Unlike Android, where binder callbacks run alongside the main thread, the main looper
        // blocks here until r finishes, so callbacks never overlap main-thread work.
        handler.post(() -> {
            try {
                binder.submit(r).get();
            } catch (ExecutionException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Sets AppContextHolder.context and a new manager singleton (the old one's executor stops). */
    public static BleConfigManager freshManager(Context context) throws Exception {
        AppContextHolder.context = context.getApplicationContext();
        Field field = Class.forName(BleConfigManager.class.getName() + "$SingleDeviceManager")
                .getDeclaredField("manager");
        field.setAccessible(true);
        ((BleConfigManager) field.get(null)).getScheduledExecutorService().shutdownNow();
        Constructor<BleConfigManager> constructor = BleConfigManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        BleConfigManager manager = constructor.newInstance();
        field.set(null, manager);
        return manager;
    }

    /** Idles the main looper, its clock going on 10 ms a round, until cond holds; fails after ms milliseconds. */
    public static void waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
        // The deadline is real elapsed time, while each round moves the looper clock 10 ms, so 100
        // ms advertisements fire about every tenth round.
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + ms + " ms");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
