/*
 * Encodes app commands into length-prefixed frames and decodes device notifications, driving
 * BleConfigManager from the results. configWifi must run before the device's READY frame arrives,
 * since READY sends the stored Wi-Fi values. MODEL_REQUEST, STATUS and DEVICE_INFO frames become
 * manager calls. Incoming bytes collect in mBuffer across notifications until a whole frame is in,
 * and the reset hooks drop any partial frame.
 */
package com.ralvitra.bleconfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provisioning protocol over BLE. Frame = command byte, payload length byte, payload. A string in
 * a payload is a length byte followed by UTF-8 bytes; a long is 8 bytes, big-endian.
 * <p>
 * App to device: 0x01 WIFI(ssid, password, model), 0x02 MODEL(model, pin), 0x03 SEARCH(),
 * 0x04 LOG(level byte, on the log characteristic).
 * Device to app: 0x81 READY(), 0x82 MODEL_REQUEST(thirdModel, pin), 0x83 STATUS(code byte),
 * 0x84 DEVICE_INFO(deviceId, model, key, timestamp), 0x85 LOG(text).
 */
class BleProtocolImpl {
    static final String TAG = "BleProtocolImpl";
    static final String SERVICE_UUID = "0000ff00-0000-1000-8000-00805f9b34fb";
    static final String WRITE_CHAR_UUID = "0000ff01-0000-1000-8000-00805f9b34fb";
    static final String NOTIFY_CHAR_UUID = "0000ff02-0000-1000-8000-00805f9b34fb";
    static final String LOG_CHAR_UUID = "0000ff03-0000-1000-8000-00805f9b34fb";
    static final String MODEL_LOG_FILE = "model_log.txt";

    static final byte CMD_WIFI = 0x01;
    static final byte CMD_MODEL = 0x02;
    static final byte CMD_SEARCH = 0x03;
    static final byte CMD_LOG = 0x04;
    static final byte RSP_READY = (byte) 0x81;
    static final byte RSP_MODEL_REQUEST = (byte) 0x82;
    static final byte RSP_STATUS = (byte) 0x83;
    static final byte RSP_DEVICE_INFO = (byte) 0x84;
    static final byte RSP_LOG = (byte) 0x85;

    /**
     * Module-log settings, set by BleNetConfig.enableModelLog.
     */
    static boolean sModelLogEnable;
    static int sModelLogLevel;
    static String sModelLogFolder;

    private String mSsid;
    private String mPassword;
    private String mDeviceModel;
    /**
     * Holds the unparsed tail of incoming notifications: at most the start of one frame plus any
     * bytes after it.
     */
    private final ByteArrayOutputStream mBuffer = new ByteArrayOutputStream();

    String getServiceUuid() {
        return SERVICE_UUID;
    }

    String getWriteCharUuid() {
        return WRITE_CHAR_UUID;
    }

    String getNotifyCharUuid() {
        return NOTIFY_CHAR_UUID;
    }

    String getReceiveLogCharUuid() {
        return LOG_CHAR_UUID;
    }

    /**
     * Keeps the values the WIFI frame carries; it is sent when the device reports READY.
     */
    void configWifi(String ssid, String password, String deviceModel) {
        mSsid = ssid;
        mPassword = password;
        mDeviceModel = deviceModel;
    }

    void send(DeviceModelInfo deviceModelInfo) {
        sendFrame(CMD_MODEL, strings(deviceModelInfo.getDeviceModel(), deviceModelInfo.getDevicePin()));
    }

    void send(DeviceSearchReq deviceSearchReq) {
        sendFrame(CMD_SEARCH, new byte[0]);
    }

    /**
     * Buffers notification bytes until whole frames are in and handles each. Returns false, and
     * keeps nothing, for bytes that cannot start a frame.
     */
    boolean onDataReceived(byte[] data) {
        if (data == null || data.length == 0) {
            return false;
        }
        // Bytes are signed, so 0x81 to 0x85 compare as -127 to -123, and a first byte outside that
        // range, such as 0x01 or 0x86, is refused while the buffer is empty. Later chunks skip
        // this check, since they continue a frame.
        if (mBuffer.size() == 0 && (data[0] < RSP_READY || data[0] > RSP_LOG)) {
            return false;
        }
        mBuffer.write(data, 0, data.length);
        byte[] buffered = mBuffer.toByteArray();
        // A frame is complete when the buffer holds its two header bytes plus the payload length.
        // For example, 83 01 waits, and after 00 arrives in the next chunk it is handled as STATUS
        // with payload 00.
        while (buffered.length >= 2 && buffered.length >= 2 + (buffered[1] & 0xFF)) {
            int frameLength = 2 + (buffered[1] & 0xFF);
            byte[] frame = Arrays.copyOf(buffered, frameLength);
            // The remainder is put back before handling and the buffer is re-read afterwards, so a
            // reset made during handling ends the loop.
            mBuffer.reset();
            mBuffer.write(buffered, frameLength, buffered.length - frameLength);
            handleFrame(frame[0], Arrays.copyOfRange(frame, 2, frameLength));
            buffered = mBuffer.toByteArray();
        }
        return true;
    }

    void resetProtocol() {
        mBuffer.reset();
    }

    void onDeviceDisconnected() {
        resetProtocol();
    }

    void onBleConnectFailed() {
        resetProtocol();
    }

    void onDeviceInfoReceived() {
        resetProtocol();
    }

    void onSendFailed() {
        // A failed write is answered by reconnecting through the manager, not by a retry here.
        BleConfigManager.instance().reConnectDevice();
    }

    private void handleFrame(byte command, byte[] payload) {
        BleLog.d(TAG, "frame " + HexUtil.bytesToHex(new byte[]{command}) + " " + HexUtil.bytesToHex(payload));
        BleConfigManager manager = BleConfigManager.instance();
        // A one-element array lets readString advance a shared read position.
        int[] pos = {0};
        switch (command) {
            case RSP_READY:
                sendFrame(CMD_WIFI, strings(mSsid, mPassword, mDeviceModel));
                // The LOG request reaches the log characteristic through the manager and carries
                // sModelLogLevel cut to one byte.
                manager.sendReceiveModelLogData(frame(CMD_LOG, new byte[]{(byte) sModelLogLevel}));
                break;
            case RSP_MODEL_REQUEST:
                String thirdModel = readString(payload, pos);
                // Reading the third model into a local first fixes the read order to model then
                // pin, as the frame lays them out.
                manager.getDeviceModelInfoByThirdModel(thirdModel, readString(payload, pos));
                break;
            case RSP_STATUS:
                // An empty payload gives -1. Codes 0, 1 and 2 map to success, server connected and
                // model error; anything else maps to CONFIG_FAIL.
                int code = payload.length > 0 ? payload[0] : -1;
                manager.sendConfigStatus(code == 0 ? BleNetConfig.ConfigMessage.CONFIG_SUCCESS
                        : code == 1 ? BleNetConfig.ConfigMessage.DEVICE_CONN_SERVER_SUCCESS
                        : code == 2 ? BleNetConfig.ConfigMessage.DEVICE_MODEL_ERROR
                        : BleNetConfig.ConfigMessage.CONFIG_FAIL);
                break;
            case RSP_DEVICE_INFO:
                DeviceSearchRspInfo info = new DeviceSearchRspInfo();
                info.setDeviceId(readString(payload, pos));
                info.setDeviceModel(readString(payload, pos));
                info.setKey(readString(payload, pos));
                long timestamp = 0;
                // Reads up to 8 bytes, big-endian, and a shorter tail still yields a value: for
                // example, 01 00 gives 256, and no bytes gives 0.
                for (int i = 0; i < 8 && pos[0] < payload.length; i++) {
                    timestamp = (timestamp << 8) | (payload[pos[0]++] & 0xFF);
                }
                info.setTimestamp(timestamp);
                manager.onReceiveDeviceInfo(info);
                break;
            case RSP_LOG:
                // Module log text is written only while logging is enabled and a folder is set;
                // otherwise the frame is dropped without a trace.
                if (sModelLogEnable && sModelLogFolder != null) {
                    BleLog.appendLine(new File(sModelLogFolder, MODEL_LOG_FILE),
                            new String(payload, StandardCharsets.UTF_8));
                }
                break;
            default:
                BleLog.w(TAG, "unknown frame " + command);
        }
    }

    /**
     * A frame longer than the manager's MTU size goes out as packets of at most that size.
     */
    private void sendFrame(byte command, byte[] payload) {
        BleConfigManager manager = BleConfigManager.instance();
        byte[] frame = frame(command, payload);
        int mtu = manager.getMtuSize();
        // Example: with an MTU size of 20, a 45-byte frame goes out as packets of 20, 20 and 5,
        // while a frame that fits is written whole.
        if (frame.length > mtu) {
            List<byte[]> packets = new ArrayList<>();
            for (int i = 0; i < frame.length; i += mtu) {
                packets.add(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + mtu)));
            }
            manager.writeData(packets);
        } else {
            manager.writeData(frame);
        }
    }

    /**
     * Builds command byte, length byte and payload; an empty payload gives the 2-byte frame that
     * SEARCH sends.
     */
    static byte[] frame(byte command, byte[] payload) {
        byte[] frame = new byte[payload.length + 2];
        frame[0] = command;
        frame[1] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        return frame;
    }

    /**
     * Length byte + UTF-8 for each value; null is written as an empty string.
     */
    static byte[] strings(String... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String value : values) {
            byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
            // Example: strings("ab", null) gives 02 61 62 00.
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    static String readString(byte[] payload, int[] pos) {
        // Reading past the end yields an empty string, so missing DEVICE_INFO fields come out as
        // "" instead of failing.
        if (pos[0] >= payload.length) {
            return "";
        }
        // The length is clamped to the bytes left, so a short payload returns what remains; for
        // example, 03 61 62 gives "ab" and moves pos to 3.
        int length = Math.min(payload[pos[0]] & 0xFF, payload.length - pos[0] - 1);
        String value = new String(payload, pos[0] + 1, length, StandardCharsets.UTF_8);
        pos[0] += length + 1;
        return value;
    }
}
