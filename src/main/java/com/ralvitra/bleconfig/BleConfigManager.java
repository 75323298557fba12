/*
 * Runs Bluetooth LE discovery and Wi-Fi provisioning through a single shared instance. A config
 * call stores the network credentials, passes them to BleProtocolImpl through configWifi and
 * starts a scan with no filters; the scan callbacks match a target MAC or advertised names and
 * then either report FoundDevice objects to the registered listeners or open a GATT connection.
 * The GATT callback requests an MTU of 516 on Lollipop and later, discovers services, caches the
 * write, notify and log characteristics and enables notifications, while outgoing packets pass one
 * at a time through a shared queue. A disconnect while mNeedReConnect is set, with at least one
 * listener registered, schedules a retry on a single-thread executor, counted in mReConnectCount
 * until config fails. A broadcast receiver and a location-setting observer, both registered in the
 * constructor, forward adapter on/off to listeners and start or stop scanning.
 */
package com.ralvitra.bleconfig;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.core.content.PermissionChecker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Singleton whose fields are read and written from scan callbacks, GATT callbacks, the executor
 * thread and caller threads; the two byte-array monitors cover the send queue and the steps that
 * clear the GATT handle.
 */
public class BleConfigManager {
    static final String TAG = "BleConfigManager";
    /**
     * Protocol object that receives credentials through configWifi, gets every notification in
     * onDataReceived, and is told of send failures, disconnects and repeated connect failures.
     */
    BleProtocolImpl mBleProtocolImpl;
    /**
     * Listeners for status, found devices and device info; a disconnect schedules a reconnect only
     * while this list is not empty.
     */
    List<ConfigStatusListener> mConfigStatusListenerList = new ArrayList<>();
    /**
     * Name a scan result must equal exactly under the exact-name rule; set by startConfig,
     * justFoundDevice and connectDevice(FoundDevice), and it falls back to MTLINK in the methods
     * that take an empty or null name.
     */
    String mCurrentFindingDeviceName;
    /**
     * When it holds exactly one entry, the newer scan callback matches names by that prefix and
     * only reports them; stopScanLeDevice resets it to null and the vendor-prefix rule overwrites
     * it with a split name.
     */
    String[] mCurrentFindingDeviceNameArray;
    /**
     * True while scan matches should be connected instead of reported; startConfig and
     * reStartConfig set it, while the reconnect paths, connectDevice(FoundDevice), a disconnect
     * and justFoundDevice clear it.
     */
    boolean mNeedConfigDevice;
    String mDeviceModel;
    String mDeviceOldModel;
    LocationManager mLocationManager;
    /**
     * MAC addresses already handled in the current scan round, so repeated advertisements of one
     * device are reported or connected once; startConfig, reStartConfig and justFoundDevice clear
     * it.
     */
    List<String> mFoundDeviceList = new ArrayList<>();
    BluetoothAdapter mBtAdapter;
    /**
     * Scanner and callback for Android M and later; the constructor fills them only on those
     * versions, and older versions use mLeScanCallback instead.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private BluetoothLeScanner mLeScanner;
    @RequiresApi(api = Build.VERSION_CODES.M)
    private ScanCallback mScanCallback;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    int mMtuSize = 20;
    /**
     * Target MAC for config. When set, connectConfigTarget connects only that address and the
     * reconnect paths rebuild the device from it; the six-argument startConfig sets it and
     * stopConfig clears it.
     */
    String mCurrentConfigMac;
    /**
     * Outgoing packets: the head is the packet being written and the rest wait for
     * onCharacteristicWrite. A size of 1 right after adding means nothing was in flight.
     */
    List<byte[]> mSendDataList = new ArrayList<>();
    /**
     * Zero-length arrays used only as monitors. SEND_DATA_LOCK guards mSendDataList in the write
     * paths, and GATT_LOCK guards clearing mBluetoothGatt.
     */
    final byte[] SEND_DATA_LOCK = new byte[0];
    final byte[] GATT_LOCK = new byte[0];
    /**
     * Decides whether a disconnect schedules a reconnect or reports onDeviceDisconnected;
     * stopConfig and onReceiveDeviceInfo clear it.
     */
    boolean mNeedReConnect = false;
    /**
     * Current GATT handle, or null when there is none; the connect paths assign it, and disconnect
     * callbacks and stopConfig close and clear it.
     */
    BluetoothGatt mBluetoothGatt;
    /**
     * Looked up in handleServicesDiscovered: writes need this one, and log requests need
     * mReceiveLogCharacteristic.
     */
    BluetoothGattCharacteristic mWriteCharacteristic;
    BluetoothGattCharacteristic mReceiveLogCharacteristic;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    /**
     * Created lazily by getScheduledExecutorService, and created again after release has shut it
     * down.
     */
    private ScheduledExecutorService mScheduledExecutorService = null;
    private List<ScanFilter> scanFilterList;
    private ScanSettings scanSettings;
    private ScheduledThreadPoolExecutor mRunScheduled;
    private String mSSID;
    private String mPassword;
    /**
     * Set by requestReceiveModelLog; while false, sendReceiveModelLogData writes nothing and
     * reports success.
     */
    private boolean needRequestReceiveModelLog = false;
    /**
     * Retry counter shared by the scheduled reconnect and failed notification setup; startConfig
     * and stopConfig reset it to 0, reStartConfig does not.
     */
    int mReConnectCount = 0;
    /**
     * Scheduled one second after a disconnect by startConfigDevice. Counting only these runs from
     * 0: runs 9 to 21 each call onBleConnectFailed, runs up to 20 keep retrying, and run 21
     * reports CONFIG_FAIL and calls stopConfig, which resets the counter.
     */
    Runnable mReconnectDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            // stopConfig clears this flag, so a run queued before it does nothing.
            if (!mNeedReConnect) {
                return;
            }
            ++mReConnectCount;
            if (mReConnectCount > 8) {
                mBleProtocolImpl.onBleConnectFailed();
            }

            if (mReConnectCount > 20) {
                for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
                    if (configStatusListener != null) {
                        configStatusListener.onConfig(BleNetConfig.ConfigMessage.CONFIG_FAIL);
                    }
                }
                stopConfig();
                return;
            }

            // The handle check and the new connection happen under GATT_LOCK, the monitor also
            // held when the handle is cleared.
            synchronized (GATT_LOCK) {
                // A live handle means a connection attempt is already pending, so this run leaves
                // it to that attempt's callback.
                if (mBluetoothGatt != null) {
                    BleLog.e(TAG, "Gatt已经连接，等待后续回调消息");
                    return;
                }

                if (mBtAdapter == null) {
                    BleLog.e(TAG, "mBtAdapter null");
                    return;
                }
                // Without a target MAC there is nothing to reconnect to, so config restarts from a
                // fresh scan.
                if (mCurrentConfigMac == null) {
                    BleLog.e(TAG, "mCurrentConfigMac null");
                    reStartConfig();
                    return;
                }

                // getRemoteDevice throws IllegalArgumentException for a malformed address.
                BluetoothDevice connDevice = mBtAdapter.getRemoteDevice(mCurrentConfigMac);
                if (connDevice == null) {
                    BleLog.e(TAG, "======蓝牙设备没有找到，不能连接");
                    return;
                }
                BleLog.d(TAG, "======重新连接蓝牙设备");
                //2.连接蓝牙设备
                mNeedConfigDevice = false;
                // Marks a connection in progress so scan results are ignored, and keeps reconnect
                // armed for the next disconnect.
                mConnectingDevice = true;
                mNeedReConnect = true;

                // The credentials go to the protocol again before the new connection is opened.
                mBleProtocolImpl.configWifi(mSSID, mPassword, mDeviceModel);
                //3.停止配件设备，并清除发送的数据列表。
                mSendDataList.clear();
                // Scanning stops and the queue is emptied first; connectDevice then closes any
                // leftover handle before connecting.
                stopScanLeDevice(true);
                connectDevice(connDevice);
            }
        }
    };
    /**
     * Shared callback for every connection opened here; it drives the connect, MTU and discovery
     * steps in sequence, sends queued packets and passes notifications on.
     */
    final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            BleLog.d(TAG, "onConnectionStateChange status = " + status + ", newState = " + newState);
            // A successful connect moves on to MTU negotiation; any other status or state closes
            // this handle.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {

                mConnectingDevice = true;
                // The MTU request or discovery is issued from the executor thread, not from inside
                // this callback.
                getScheduledExecutorService().execute(new Runnable() {
                    @Override
                    public void run() {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // On Lollipop and later discovery waits for onMtuChanged; earlier
                            // versions discover at once.
                            boolean requestMtuResult = gatt.requestMtu(516);
                            BleLog.d(TAG, "requestMtu result  " + requestMtuResult);

                        } else {
                            boolean discoverResult = gatt.discoverServices();
                            BleLog.d(TAG, "discoverServices result  " + discoverResult);
                        }
                    }
                });
            } else {
                //关闭之前的所有连接
                refreshDeviceCache();
                // refreshDeviceCache reads the field, so it runs before the field is cleared
                // below.
                if (gatt != null) {
                    gatt.close();
                }

                synchronized (GATT_LOCK) {
                    mBluetoothGatt = null;
                }
                // Only a full disconnect with a status other than 2 resets the flags and the
                // queue; other cases only drop the handle.
                if (newState == BluetoothProfile.STATE_DISCONNECTED && status != 2) {
                    mNeedConfigDevice = false;
                    mConnectingDevice = false;
                    mSendDataList.clear();
                    mNotifyCharacteristic = null;

                    // A reconnect needs at least one listener; with none, nothing is scheduled and
                    // the protocol is not told either.
                    if (mNeedReConnect) {
                        if (!mConfigStatusListenerList.isEmpty()) {
                            startConfigDevice();
                        }
                    } else {
                        // With reconnect off, as after stopConfig or received device info, the
                        // protocol is told of the disconnect.
                        mBleProtocolImpl.onDeviceDisconnected();
                    }
                }
            }
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Discovery starts whatever the MTU status, so a refused MTU still continues the flow.
            boolean discoverResult = gatt.discoverServices();
            BleLog.d(TAG, "discoverServices result  " + discoverResult);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BleLog.d(TAG, "onServicesDiscovered status = " + status);
            // A failed discovery is only logged; no retry or status is sent from here.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                handleServicesDiscovered();
            }
        }

        // Reads are only logged; no code in this class issues a read.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    BleLog.d(TAG, "read characteristic[UUID: " + characteristic.getUuid()
                            + "] value successfully: " + HexUtil.bytesToHex(characteristic.getValue()));
                    break;
                default:
                    BleLog.e(TAG, "read characteristic failed, status: " + status);
                    break;
            }
        }

        // Each completed write removes its packet and sends the next queued one, always on the
        // write characteristic; that one stays queued until its own write completes. Any failed
        // status empties the queue and reports onSendFailed to the protocol.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    byte[] writeData = characteristic.getValue();
                    synchronized (SEND_DATA_LOCK) {
                        // List.remove compares by equals, which for byte arrays is reference
                        // identity, so the head leaves the queue only if getValue returns the same
                        // array that was set.
                        mSendDataList.remove(writeData);
                        if (!mSendDataList.isEmpty()) {
                            writeData = mSendDataList.get(0);
                            mWriteCharacteristic.setValue(writeData);
                            boolean sendResult = mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
                            BleLog.d(TAG, "sendNextPacket sendResult: " + sendResult);
                            if (!sendResult) {
                                mSendDataList.clear();
                            }
                        }
                    }
                    break;
                default:
                    // Clearing under the lock drops every pending packet before the protocol hears
                    // of the failure.
                    synchronized (SEND_DATA_LOCK) {
                        mSendDataList.clear();
                        mBleProtocolImpl.onSendFailed();
                    }
                    break;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] notifyData = characteristic.getValue();

            // Every notification goes to the protocol first; a hex dump is logged only when the
            // protocol returns false.
            if (!mBleProtocolImpl.onDataReceived(notifyData)) {
                String dataInString = HexUtil.bytesToHex(notifyData);
                BleLog.d(TAG, "received data " + dataInString);
            }
        }
    };
    /**
     * Handles adapter state changes: only ON and OFF reach listeners, and the transitional states
     * are only logged.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra defaults to STATE_OFF and therefore reports BLE_OFF.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        BleLog.d(TAG, "onBleOn");
                        onBleEnable();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        BleLog.d(TAG, "onBleOff");
                        onBleDisable();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        BleLog.d(TAG, "onBleTurningOn");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        BleLog.d(TAG, "onBleTurningOff");
                        break;
                    default:
                }
            }
        }
    };
    /**
     * Reacts to changes of the location-providers setting: each change starts scanning or forcibly
     * stops it, whether or not a config is running.
     */
    private final ContentObserver mGpsMonitor = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            boolean enabled = isLocationServiceOpen();

            BleLog.d(TAG, "onChange enabled" + enabled);
            if (enabled) {
                startScanLeDevice();
            } else {
                stopScanLeDevice(true);
            }
        }
    };
    /**
     * True from a connect until a disconnect resets it; while it is set, both scan callbacks
     * ignore results.
     */
    boolean mConnectingDevice;
    private boolean mIsScanning;

    /**
     * Runs once, through the holder class. With no adapter, only the receiver, observer and
     * protocol are set up, and scanning calls do nothing because they check mBtAdapter.
     */
    private BleConfigManager() {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            BleLog.d(TAG, "mBtAdapter null");
        } else {
            mLocationManager = (LocationManager) AppContextHolder.context.getApplicationContext
                    ().getSystemService(Context.LOCATION_SERVICE);
            mBluetoothManager = (BluetoothManager) AppContextHolder.context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (!mBtAdapter.isEnabled()) {
                BleLog.d(TAG, "mBtAdapter ble disable");
            }

            // M and later use BluetoothLeScanner and older versions the adapter's LeScanCallback;
            // both apply the target-MAC, exact-name and vendor-prefix rules, and the newer one
            // adds the single-prefix rule.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mLeScanner = mBtAdapter.getBluetoothLeScanner();
                mScanCallback = new ScanCallback() {
                    @Override
                    public void onScanFailed(int errorCode) {
                        BleLog.d(TAG, "onScanFailed code = " + errorCode);
                        super.onScanFailed(errorCode);
                    }

                    @SuppressLint("WrongConstant")
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            BluetoothDevice scanDevice = result.getDevice();
                            // Results are ignored while a connection is in progress.
                            if (!mConnectingDevice) {
                                // A config target MAC overrides every name rule.
                                if (connectConfigTarget(scanDevice)) {
                                    return;
                                }
                                // Single-prefix rule from justFoundDevice(String[]): names
                                // starting with the one entry are reported once per MAC and never
                                // connected, e.g. entry AB matches ABC-1 and ABX.
                                if (mCurrentFindingDeviceNameArray != null && mCurrentFindingDeviceNameArray.length == 1) {
                                    FoundDevice device = null;
                                    String requestName = scanDevice.getName();
                                    String targetName = mCurrentFindingDeviceNameArray[0];
                                    if (!TextUtils.isEmpty(requestName)) {
                                        if (requestName.startsWith(targetName)) {
                                            // The scan record bytes are copied before they are
                                            // stored in the FoundDevice.
                                            device = new FoundDevice(Arrays.copyOf(result.getScanRecord().getBytes(),
                                                    result.getScanRecord().getBytes().length), result.getRssi(),
                                                    targetName, requestName, scanDevice.getAddress());
                                        }
                                    }
                                    if (device != null) {
                                        boolean newDevice = false;
                                        //过滤重复广播
                                        if (!mFoundDeviceList.contains(device.getDeviceMac())) {
                                            newDevice = true;
                                            mFoundDeviceList.add(device.getDeviceMac());
                                        }
                                        if (newDevice) {
                                            for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
                                                if (configStatusListener != null) {
                                                    configStatusListener.onFoundDevice(device);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    String requestName = scanDevice.getName();
                                    if (BuildConfig.DEBUG) {
                                        BleLog.d(TAG, "onLeScan--mCurrentFindingDeviceName:" + mCurrentFindingDeviceName);
                                        BleLog.d(TAG, "found Device-----:" + requestName + "," + scanDevice.getAddress());
                                    }
                                    // Exact-name rule: the name must equal
                                    // mCurrentFindingDeviceName; in config mode the first match is
                                    // connected, otherwise each new MAC is reported.
                                    if (!TextUtils.isEmpty(requestName) && !TextUtils.isEmpty(mCurrentFindingDeviceName) && mCurrentFindingDeviceName.equals(requestName)) {
                                        if (mFoundDeviceList.contains(scanDevice.getAddress())) {
                                            return;
                                        }
                                        mFoundDeviceList.add(scanDevice.getAddress());
                                        BleLog.d(TAG, "找到指定设备 = " + scanDevice.getAddress());
                                        BleLog.d(TAG, "found Device:" + requestName);
                                        if (mNeedConfigDevice) {
                                            connectDevice(scanDevice);
                                        } else {
                                            FoundDevice target = new FoundDevice(Arrays.copyOf(result.getScanRecord()
                                                    .getBytes(), result.getScanRecord().getBytes().length), result
                                                    .getRssi(), mCurrentFindingDeviceName, "", scanDevice.getAddress
                                                    ());
                                            for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
                                                configStatusListener.onFoundDevice(target);
                                            }
                                        }
                                    } else if (requestName != null) {
                                        // Names with one of three fixed prefixes are split on
                                        // dashes, e.g. acmelink-A1-0011 gives three parts and
                                        // parts 0 and 1 go into the FoundDevice; a name with no
                                        // dash gives one part, which switches later results to the
                                        // single-prefix rule.
                                        if (requestName.startsWith("MT7688F") || requestName.startsWith("SampleBoard") || requestName.startsWith("acmelink")) {
                                            // name format: OEMNAME-DEVICE-MAC
                                            mCurrentFindingDeviceNameArray = requestName.split("-");
                                            // Only three-part names from unseen MACs go on:
                                            // connected in config mode, reported otherwise.
                                            if (mCurrentFindingDeviceNameArray != null && mCurrentFindingDeviceNameArray.length == 3
                                                    && !mFoundDeviceList.contains(scanDevice.getAddress())) {
                                                FoundDevice target = new FoundDevice(Arrays.copyOf(result.getScanRecord()
                                                        .getBytes(), result.getScanRecord().getBytes().length), result
                                                        .getRssi(), mCurrentFindingDeviceNameArray[0], mCurrentFindingDeviceNameArray
                                                        [1], scanDevice.getAddress());
                                                mFoundDeviceList.add(scanDevice.getAddress());
                                                if (mNeedConfigDevice) {
                                                    connectDevice(scanDevice);
                                                } else {
                                                    for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
                                                        configStatusListener.onFoundDevice(target);
                                                    }
                                                }
                                                if (BuildConfig.DEBUG) {
                                                    BleLog.d(TAG, "发现符合条件的设备 cur = " + mCurrentFindingDeviceName + " found = " + requestName);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                };
            } else {
                // Pre-M callback: the same target-MAC, exact-name and vendor-prefix rules without
                // the single-prefix rule, using the raw scan record array it is given.
                mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(final BluetoothDevice scanDevice, final int rssi, byte[] scanRecord) {

                        if (!mConnectingDevice) {
                            if (connectConfigTarget(scanDevice)) {
                                return;
                            }
                            String requestName = scanDevice.getName();
                            if (BuildConfig.DEBUG) {
                                BleLog.d(TAG, "onLeScan--mCurrentFindingDeviceName:" + mCurrentFindingDeviceName);
                                BleLog.d(TAG, "found Device-----:" + requestName + "," + scanDevice.getAddress());
                            }
                            if (!TextUtils.isEmpty(requestName) && !TextUtils.isEmpty(mCurrentFindingDeviceName) && mCurrentFindingDeviceName.equals
                                    (requestName)) {
                                if (mFoundDeviceList.contains(scanDevice.getAddress())) {
                                    return;
                                }
                                mFoundDeviceList.add(scanDevice.getAddress());
                                BleLog.d(TAG, "找到指定设备 = " + scanDevice.getAddress());
                                BleLog.d(TAG, "found Device:" + requestName);
                                if (mNeedConfigDevice) {
                                    connectDevice(scanDevice);
                                } else {
                                    FoundDevice target = new FoundDevice(Arrays.copyOf(scanRecord, scanRecord.length), rssi, mCurrentFindingDeviceName,
                                            "", scanDevice.getAddress());

                                    for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
                                        configStatusListener.onFoundDevice(target);
                                    }
                                }

                            } else if (requestName != null) {
                                // The dash split is stored in the shared field here as well,
                                // though this callback never reads that field.
                                if (requestName.startsWith("MT7688F") || requestName.startsWith("SampleBoard") || requestName.startsWith
                                        ("acmelink")) {
                                    // name format: OEMNAME-DEVICE-MAC
                                    mCurrentFindingDeviceNameArray = requestName.split("-");
                                    if (mCurrentFindingDeviceNameArray != null && mCurrentFindingDeviceNameArray
                                            .length == 3 && !mFoundDeviceList.contains(scanDevice.getAddress())) {

                                        FoundDevice target = new FoundDevice(Arrays.copyOf(scanRecord, scanRecord.length), rssi, mCurrentFindingDeviceNameArray[0],
                                                mCurrentFindingDeviceNameArray[1], scanDevice.getAddress());
                                        mFoundDeviceList.add(scanDevice.getAddress());

                                        if (mNeedConfigDevice) {
                                            connectDevice(scanDevice);
                                        } else {
                                            for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
                                                configStatusListener.onFoundDevice(target);
                                            }
                                        }

                                        if (BuildConfig.DEBUG) {
                                            BleLog.d(TAG, "发现符合条件的设备 cur = " + mCurrentFindingDeviceName + " found = " + requestName);
                                        }
                                    }
                                }
                            }
                        }
                    }
                };
            }
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Both are registered on the application context; release is the only place that
        // unregisters them.
        AppContextHolder.context.getApplicationContext().registerReceiver(mReceiver, filter);
        AppContextHolder.context.getApplicationContext().getContentResolver().registerContentObserver(Settings
                .Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), false, mGpsMonitor);

        mBleProtocolImpl = new BleProtocolImpl();
    }

    /**
     * Calls BluetoothGatt's hidden refresh method by reflection on the current handle; it returns
     * false when there is no handle or when lookup or invocation throws, and otherwise the
     * method's Boolean result.
     */
    final boolean refreshDeviceCache() {
        if (mBluetoothGatt == null) {
            return false;
        }
        try {
            // getMethod throws NoSuchMethodException rather than returning null, so a missing
            // method ends in the catch.
            final Method refresh = mBluetoothGatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return (Boolean) refresh.invoke(mBluetoothGatt);
            }
        } catch (Exception e) {
            e.printStackTrace();
            BleLog.w(TAG, "refreshDeviceCache error : " + e.getMessage());
        }
        return false;
    }

    private BluetoothManager mBluetoothManager;

    /**
     * Iterates over a copy of the listener list, so a listener can add or remove listeners during
     * the callback without a ConcurrentModificationException.
     */
    final void onBleEnable() {
        for (ConfigStatusListener configStatusListener : new ArrayList<>(mConfigStatusListenerList)) {
            if (configStatusListener != null) {
                configStatusListener.onConfig(BleNetConfig.ConfigMessage.BLE_ON);
            }
        }
    }

    /**
     * Same copy-then-notify pattern, sending BLE_OFF.
     */
    final void onBleDisable() {
        for (ConfigStatusListener configStatusListener : new ArrayList<>(mConfigStatusListenerList)) {
            if (configStatusListener != null) {
                configStatusListener.onConfig(BleNetConfig.ConfigMessage.BLE_OFF);
            }
        }
    }

    /**
     * Starts a scan with no filters only when the adapter exists and is enabled; all name and MAC
     * matching happens in the callbacks. Exceptions from the newer scanner are logged and
     * swallowed.
     */
    private void startScanLeDevice() {
        if (mBtAdapter != null && mBtAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    BleLog.d(TAG, "startScanLeDevice ");
                    // getBluetoothLeScanner returns null while the adapter is off, so the scanner
                    // is fetched again here if the constructor got none.
                    if (mLeScanner == null) {
                        mLeScanner = mBtAdapter.getBluetoothLeScanner();
                    }
                    if (mLeScanner != null) {
                        mLeScanner.startScan(null, buildScanSettings(), mScanCallback);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    BleLog.d(TAG, "startScanLeDevice e : " + e.getMessage());
                }
            } else {
                mBtAdapter.startLeScan(mLeScanCallback);
            }
        }
    }

    private void startSendSchedule() {
        BleLog.d(TAG, "startSendSchedule : ");
    }

    /**
     * In config mode with a target MAC only the device with that address is connected, once; true
     * when this rule applies, so the name rules are skipped.
     */
    private boolean connectConfigTarget(BluetoothDevice scanDevice) {
        // With the target MAC set, every other address also returns true, so no name rule runs
        // during such a config.
        if (!mNeedConfigDevice || mCurrentConfigMac == null) {
            return false;
        }
        if (mCurrentConfigMac.equals(scanDevice.getAddress()) && !mFoundDeviceList.contains(mCurrentConfigMac)) {
            mFoundDeviceList.add(mCurrentConfigMac);
            connectDevice(scanDevice);
        }
        return true;
    }

    /**
     * Replaces any current handle with a new connection; a null device does nothing. autoConnect
     * is false, so the platform makes one direct attempt whose outcome arrives in
     * onConnectionStateChange.
     */
    final void connectDevice(BluetoothDevice device) {
        if (device != null) {
            BleLog.d(TAG, "connectDevice 开始连接设备 : " + device.getAddress() + "," + device.getName());
            // The old handle is disconnected only if the new device's address is still among the
            // GATT-connected devices; it is always refreshed, closed and cleared before the new
            // connectGatt.
            if (mBluetoothGatt != null && mBluetoothManager != null) {
                List<BluetoothDevice> list = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
                if (list != null) {
                    for (BluetoothDevice connectedDevice : list) {
                        BleLog.d(TAG, "connectDevice 当前还在连接的设备: " + connectedDevice.getAddress());
                        if (connectedDevice.getAddress().equals(device.getAddress())) {
                            mBluetoothGatt.disconnect();
                        }
                    }
                }
                BleLog.d(TAG, "connectDevice refreshDeviceCache : " + refreshDeviceCache());
                mBluetoothGatt.close();
                synchronized (GATT_LOCK) {
                    mBluetoothGatt = null;
                }
            }
            // TRANSPORT_LE, on M and later, asks for an LE link even when the device is dual-mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mBluetoothGatt = device.connectGatt(AppContextHolder.context, false,
                        mGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                mBluetoothGatt = device.connectGatt(AppContextHolder.context, false,
                        mGattCallback);
            }
        }
    }

    /**
     * Immediate form of the scheduled reconnect, without its counter and live-handle checks;
     * handleServicesDiscovered counts the attempt itself before calling it.
     */
    final void reConnectDevice() {
        BleLog.d(TAG, "reConnectDevice");
        if (mBtAdapter == null) {
            BleLog.e(TAG, "mBtAdapter null");
            return;
        }
        if (mCurrentConfigMac == null) {
            BleLog.e(TAG, "mCurrentConfigMac null");
            reStartConfig();
            return;
        }

        BluetoothDevice connDevice = mBtAdapter.getRemoteDevice(mCurrentConfigMac);
        if (connDevice == null) {
            BleLog.e(TAG, "======蓝牙设备没有找到，不能连接");
            return;
        }
        //2.连接蓝牙设备
        mNeedConfigDevice = false;
        mConnectingDevice = true;
        mNeedReConnect = true;

        mBleProtocolImpl.configWifi(mSSID, mPassword, mDeviceModel);
        //3.停止配件设备，并清除发送的数据列表。
        mSendDataList.clear();
        stopScanLeDevice(true);
        connectDevice(connDevice);
    }

    /**
     * A missing service ends config with CONFIG_FAIL. A missing write or log characteristic is
     * only logged. The notify characteristic decides the outcome, because enableNotification
     * returns false for null and that triggers a reconnect, counted with the scheduled ones: past
     * 20, config ends with CONFIG_FAIL.
     */
    final void handleServicesDiscovered() {
        // A discovery callback that arrives after the handle was cleared is ignored.
        if (mBluetoothGatt == null) {
            return;
        }
        // The UUID strings come from the protocol; UUID.fromString throws IllegalArgumentException
        // for a malformed one.
        BluetoothGattService targetService = mBluetoothGatt.getService(UUID.fromString(mBleProtocolImpl.getServiceUuid()));
        if (targetService == null) {
            BleLog.d(TAG, "未发现服务");
            sendConfigStatus(BleNetConfig.ConfigMessage.CONFIG_FAIL);
        } else {
            mWriteCharacteristic = targetService.getCharacteristic(UUID.fromString(mBleProtocolImpl.getWriteCharUuid()));
            if (mWriteCharacteristic == null) {
                BleLog.d(TAG, "未发现WriteCharacteristic");
            }
            mReceiveLogCharacteristic = targetService.getCharacteristic(UUID.fromString(mBleProtocolImpl.getReceiveLogCharUuid()));
            if (mReceiveLogCharacteristic == null) {
                BleLog.d(TAG, "未发现模块日志接收特征值");
            }
            mNotifyCharacteristic = targetService.getCharacteristic(UUID.fromString(mBleProtocolImpl.getNotifyCharUuid()));
            if (mNotifyCharacteristic == null) {
                BleLog.d(TAG, "未发现NotifyCharacteristic");
            }
            boolean ret = enableNotification(true, mNotifyCharacteristic);
            BleLog.d(TAG, "enableNotification : " + ret);
            if (!ret) {
                // The pre-increment counts this attempt in the counter the scheduled reconnects
                // use, so the 21st failure overall ends config.
                if (++mReConnectCount > 20) {
                    sendConfigStatus(BleNetConfig.ConfigMessage.CONFIG_FAIL);
                    stopConfig();
                } else {
                    reConnectDevice();
                }
            } else {
                // Listeners hear of success once the descriptor write has been started, not once
                // it completes.
                for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
                    if (configStatusListener != null) {
                        configStatusListener.onConfig(BleNetConfig.ConfigMessage.CONN_DEVICE_SUCCESS);
                    }
                }
            }
        }
    }

    /**
     * Turns on local notification delivery, then writes ENABLE_NOTIFICATION_VALUE to the first
     * non-null descriptor if the characteristic has PROPERTY_NOTIFY, returning whether that write
     * started. It returns false with no handle, no characteristic, a refused local enable, or no
     * such descriptor.
     */
    final boolean enableNotification(boolean enable, BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null || characteristic == null) {
            return false;
        }
        if (!mBluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
            if ((descriptor != null) && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                boolean ret = mBluetoothGatt.writeDescriptor(descriptor);
                BleLog.d(TAG, "enableNotification ret : " + ret);
                return ret;
            }

        }
        return false;
    }

    /**
     * The first call initializes the holder class, which constructs the single instance and
     * registers its receiver and observer.
     */
    public static BleConfigManager instance() {
        return SingleDeviceManager.manager;
    }

    @SuppressLint("NewApi")
    private List<ScanFilter> buildScanFilters() {
        if (scanFilterList == null) {
            scanFilterList = new ArrayList<>();
            ScanFilter.Builder builder = new ScanFilter.Builder();
            builder.setDeviceName(mCurrentFindingDeviceName);
            scanFilterList.add(builder.build());
        }
        return scanFilterList;
    }

    /**
     * Built once and cached, so later calls reuse the first settings: low latency, plus all
     * matches and aggressive matching on M and later.
     */
    @SuppressLint("NewApi")
    private ScanSettings buildScanSettings() {
        if (scanSettings == null) {
            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            }
            // report scan results immediately instead of batching them
            if (mBtAdapter.isOffloadedScanBatchingSupported()) {
                builder.setReportDelay(0);
            }
            scanSettings = builder.build();
        }
        return scanSettings;
    }

    /**
     * A listener already present by equals is not added a second time.
     */
    public void addConfigStatusListener(ConfigStatusListener configStatusListener) {
        if (!mConfigStatusListenerList.contains(configStatusListener)) {
            mConfigStatusListenerList.add(configStatusListener);
        }
    }

    /**
     * Removal compares by equals; removing an absent listener changes nothing.
     */
    public void removeConfigStatusListener(ConfigStatusListener configStatusListener) {
        mConfigStatusListenerList.remove(configStatusListener);

    }

    /**
     * Enters config mode: name matches are connected instead of reported, the counter and lists
     * are reset, the credentials go to the protocol, then scanning starts. A MAC from an earlier
     * six-argument call stays in effect until stopConfig.
     */
    public void startConfig(String deviceName, String deviceModel, String deviceOldModel, String
            ssid, String password) {
        mNeedConfigDevice = true;
        mNeedReConnect = true;
        // An empty or null name falls back to MTLINK.
        if (TextUtils.isEmpty(deviceName)) {
            mCurrentFindingDeviceName = "MTLINK";
        } else {
            mCurrentFindingDeviceName = deviceName;
        }
        mDeviceModel = deviceModel;
        mDeviceOldModel = deviceOldModel;
        mSSID = ssid;
        mPassword = password;
        mFoundDeviceList.clear();
        mSendDataList.clear();
        mConnectingDevice = false;
        mReConnectCount = 0;

        mBleProtocolImpl.configWifi(ssid, password, deviceModel);

        startScanLeDevice();
    }

    /**
     * Sets the target MAC before delegating, so connectConfigTarget matches by address instead of
     * by name.
     */
    public void startConfig(String deviceName, String deviceMac, String deviceModel, String
            deviceOldModel, String ssid, String password) {
        mCurrentConfigMac = deviceMac;
        startConfig(deviceName, deviceModel, deviceOldModel, ssid, password);
    }

    /**
     * Returns true below M without checking. On M and later it is true when the GPS or network
     * provider is on, and false without a LocationManager, which happens when the constructor
     * found no adapter.
     */
    public boolean isLocationServiceOpen() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (mLocationManager == null) {
            return false;
        }

        boolean enable = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnable = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!enable && !networkEnable) {
            return false;
        }
        return true;
    }

    public boolean isBleEnable() {
        return mBtAdapter != null ? mBtAdapter.isEnabled() : false;
    }

    /**
     * Support here means only that a default adapter exists.
     */
    public boolean isSupportBle() {
        return mBtAdapter != null;
    }

    /**
     * 打开蓝牙
     */
    public boolean openBle() {
        if (mBtAdapter == null) {
            BleLog.d(TAG, "不支持蓝牙");
            return false;
        }
        if (mBtAdapter.isEnabled()) {
            BleLog.d(TAG, "已经打开蓝牙了");
            return true;
        }
        // enable only starts the switch: its result says whether switching began, and the receiver
        // reports BLE_ON later.
        boolean enabled = mBtAdapter.enable();
        BleLog.e(TAG, "已经打开蓝牙了" + enabled);
        return enabled;
    }

    /**
     * Passes the given model and pin to every non-null listener.
     */
    void getDeviceModelInfoByThirdModel(String thirdModel, String pin) {
        for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
            if (configStatusListener != null) {
                BleLog.d(TAG, "getDeviceModelInfoByThirdModel------ : " + thirdModel + "," + pin);
                configStatusListener.onReceiveThirdModel(thirdModel, pin);
            }
        }
    }

    public void sendDeviceSearchInfo(DeviceSearchReq deviceSearchReq) {
        mBleProtocolImpl.send(deviceSearchReq);
    }

    public void sendDeviceModelInfo(DeviceModelInfo deviceModelInfo) {
        mBleProtocolImpl.send(deviceModelInfo);
    }

    /**
     * CONFIG_SUCCESS re-arms reconnect, so a later disconnect schedules a retry.
     */
    void sendConfigStatus(BleNetConfig.ConfigMessage configMessage) {
        if (configMessage == BleNetConfig.ConfigMessage.CONFIG_SUCCESS) {
            mNeedReConnect = true;
        }
        for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
            if (configStatusListener != null) {
                configStatusListener.onConfig(configMessage);
            }
        }
    }

    /**
     * Discovery only: matches are reported, never connected. Clearing the name array selects the
     * exact-name rule, and an empty name means MTLINK.
     */
    public void justFoundDevice(String deviceName) {
        mNeedConfigDevice = false;
        if (TextUtils.isEmpty(deviceName)) {
            mCurrentFindingDeviceName = "MTLINK";
        } else {
            mCurrentFindingDeviceName = deviceName;
        }
        mCurrentFindingDeviceNameArray = null;
        mFoundDeviceList.clear();
        startScanLeDevice();
    }

    /**
     * Null falls back to MTLINK and an empty array keeps the previous name. The array is kept, so
     * exactly one entry selects the single-prefix rule on M and later, while other sizes match the
     * first name exactly.
     */
    public void justFoundDevice(String[] deviceNames) {
        mNeedConfigDevice = false;
        if (deviceNames == null) {
            mCurrentFindingDeviceName = "MTLINK";
        } else {
            if (deviceNames.length > 0) {
                mCurrentFindingDeviceName = deviceNames[0];
            }
        }
        mCurrentFindingDeviceNameArray = deviceNames;
        mFoundDeviceList.clear();
        startScanLeDevice();
    }

    /**
     * Unregisters what the constructor registered and stops the executor. The singleton is not
     * rebuilt, so afterwards it hears no adapter or location changes, though
     * getScheduledExecutorService can still create a new executor.
     */
    public void release() {
        AppContextHolder.context.getApplicationContext().unregisterReceiver(mReceiver);
        AppContextHolder.context.getApplicationContext().getContentResolver().unregisterContentObserver(mGpsMonitor);
        if (mScheduledExecutorService != null && !mScheduledExecutorService.isShutdown()) {
            mScheduledExecutorService.shutdownNow();
        }
    }

    public int getMtuSize() {
        return mMtuSize;
    }

    /**
     * Goes back to scanning in config mode without resetting mReConnectCount or mCurrentConfigMac.
     * The handle is only disconnected here; the disconnect callback closes and clears it.
     */
    void reStartConfig() {
        stopScanLeDevice(true);
        synchronized (GATT_LOCK) {
            if (mBtAdapter != null && mBtAdapter.isEnabled()) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                }
            }

        }
        // Protocol state is reset before the credentials are passed to it again below.
        mBleProtocolImpl.resetProtocol();
        //重新等待搜索设备
        mNeedConfigDevice = true;
        mNeedReConnect = true;
        mFoundDeviceList.clear();
        mSendDataList.clear();
        mConnectingDevice = false;
        mBleProtocolImpl.configWifi(mSSID, mPassword, mDeviceModel);
        startScanLeDevice();
    }

    /**
     * Clearing mNeedReConnect first means a disconnect seen afterwards reports
     * onDeviceDisconnected instead of retrying; the handle is closed here only while the adapter
     * is on.
     */
    public void stopConfig() {
        BleLog.d(TAG, "stopConfig");
        mNeedReConnect = false;
        mCurrentConfigMac = null;
        mReConnectCount = 0;
        stopScanLeDevice(true);
        synchronized (GATT_LOCK) {
            if (mBtAdapter != null && mBtAdapter.isEnabled()) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    refreshDeviceCache();
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
            }
        }
        mBleProtocolImpl.resetProtocol();
    }

    /**
     * Waits one second before the reconnect runnable, on the shared single-thread executor.
     */
    private void startConfigDevice() {
        getScheduledExecutorService().schedule(mReconnectDeviceRunnable, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Reads the app's targetSdkVersion, which stays 0 if the package lookup fails, and on M and
     * later requires both coarse and fine location; below M it returns true.
     */
    public boolean selfBlePermissionGranted() {
        int targetSdkVersion = 0;
        try {
            final PackageInfo info = AppContextHolder.context.getApplicationContext()
                    .getPackageManager
                            ().getPackageInfo(
                            AppContextHolder.context.getApplicationContext().getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Targets of M or later use Context.checkSelfPermission; older targets, including the
            // 0 from a failed lookup, go through PermissionChecker.
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                return AppContextHolder.context.getApplicationContext().checkSelfPermission
                        (Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager
                        .PERMISSION_GRANTED &&
                        AppContextHolder.context.getApplicationContext().checkSelfPermission
                                (Manifest
                                        .permission.ACCESS_FINE_LOCATION) == PackageManager
                                .PERMISSION_GRANTED;
            } else {
                return PermissionChecker.checkSelfPermission(AppContextHolder.context
                        .getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PermissionChecker.PERMISSION_GRANTED &&
                        PermissionChecker.checkSelfPermission(AppContextHolder.context
                                        .getApplicationContext(),
                                Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker
                                .PERMISSION_GRANTED;
            }
        }
        return true;
    }

    public void requestReceiveModelLog(boolean needRequest) {
        needRequestReceiveModelLog = needRequest;
    }

    /**
     * A pool of one thread, so the MTU request and the reconnect runs execute one after another,
     * never at the same time.
     */
    final ScheduledExecutorService getScheduledExecutorService() {
        if (mScheduledExecutorService == null || mScheduledExecutorService.isShutdown()) {
            mScheduledExecutorService = Executors.newScheduledThreadPool(1);
        }
        return mScheduledExecutorService;
    }

    /**
     * A batch is queued only with a handle and a write characteristic; otherwise it is not queued
     * and nothing is reported.
     */
    void writeData(List<byte[]> dataList) {
        if (mBluetoothGatt != null && mWriteCharacteristic != null) {
            doSendData(dataList);
        }
    }

    /**
     * Without forceStop, a scan in config mode keeps running. Stopping also resets the name array,
     * which returns the newer callback to the exact-name rule.
     */
    public void stopScanLeDevice(boolean forceStop) {
        if (forceStop || !mNeedConfigDevice) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mBtAdapter != null && mBtAdapter.isEnabled()) {
                    if (mLeScanner != null) {
                        mLeScanner.stopScan(mScanCallback);
                        BleLog.d(TAG, "stopScanLeDevice");
                    }
                }
            } else {
                if (mBtAdapter != null && mBtAdapter.isEnabled()) {
                    BleLog.d(TAG, "stopScanLeDevice old");
                    mBtAdapter.stopLeScan(mLeScanCallback);
                }
            }
            mCurrentFindingDeviceNameArray = null;
        }
    }

    /**
     * Connects to a device the caller picked from the reports, adopting its name and model fields
     * and the given credentials, and arms reconnect.
     */
    public void connectDevice(FoundDevice foundDevice, String ssid, String password, boolean
            needRecoveryWhenFailed) {
        if (foundDevice == null) {
            return;
        }
        // Requires a non-null adapter; getRemoteDevice throws IllegalArgumentException for a
        // malformed MAC.
        BluetoothDevice connDevice = mBtAdapter.getRemoteDevice(foundDevice.getDeviceMac());
        BleLog.d(TAG, "connectDevice connDevice: " + connDevice);
        if (connDevice == null) {
            BleLog.e(TAG, "======蓝牙设备没有找到，不能连接");
            sendConfigStatus(BleNetConfig.ConfigMessage.CONFIG_FAIL);
            return;
        }
        stopScanLeDevice(true);
        //2.连接蓝牙设备
        mNeedConfigDevice = false;
        mConnectingDevice = true;
        mCurrentFindingDeviceName = foundDevice.getDeviceName();
        mDeviceModel = foundDevice.getDeviceModel();
        mDeviceOldModel = foundDevice.getDeviceOldModel();
        mSSID = ssid;
        mPassword = password;
        mSendDataList.clear();
        mBleProtocolImpl.configWifi(ssid, password, mDeviceModel);
        mNeedReConnect = true;

        // Any GATT-connected device, not only this one, makes the current handle disconnect and
        // delays the new connection.
        boolean needBreakLink = false;
        if (mBluetoothGatt != null && mBluetoothManager != null) {
            List<BluetoothDevice> list = mBluetoothManager.getConnectedDevices(BluetoothProfile
                    .GATT);
            if (list != null) {
                for (BluetoothDevice device : list) {
                    BleLog.d(TAG, "connectDevice 当前还在连接的设备: " + device.getAddress());
                    needBreakLink = true;
                    mBluetoothGatt.disconnect();
                    break;
                }
            }
            BleLog.d(TAG, "connectDevice refreshDeviceCache : " + refreshDeviceCache());
            mBluetoothGatt.close();
            synchronized (GATT_LOCK) {
                mBluetoothGatt = null;
            }
        }

        // After a forced disconnect, the new connectGatt runs on a separate thread after 2000 ms;
        // if that sleep is interrupted it connects at once.
        if (needBreakLink) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mBluetoothGatt = connDevice.connectGatt(AppContextHolder.context,
                                    false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                        } else {
                            mBluetoothGatt = connDevice.connectGatt(AppContextHolder.context,
                                    false, mGattCallback);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                mBluetoothGatt = connDevice.connectGatt(AppContextHolder
                                                .context,
                                        false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                            } else {
                                mBluetoothGatt = connDevice.connectGatt(AppContextHolder
                                        .context, false, mGattCallback);
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }).start();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mBluetoothGatt = connDevice.connectGatt(AppContextHolder.context, false,
                        mGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                mBluetoothGatt = connDevice.connectGatt(AppContextHolder.context, false,
                        mGattCallback);
            }
        }
    }

    public void connectDevice() {
    }

    /**
     * Ends the exchange: the protocol is told, reconnect is disarmed so a later disconnect is
     * reported, and listeners receive the info.
     */
    void onReceiveDeviceInfo(DeviceSearchRspInfo deviceSearchRspInfo) {
        mBleProtocolImpl.onDeviceInfoReceived();
        mNeedReConnect = false;
        for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
            if (configStatusListener != null) {
                configStatusListener.onReceiveDeviceInfo(deviceSearchRspInfo);
            }
        }
    }

    /**
     * Queues one packet and writes it at once if nothing was in flight. E.g. writing a then b: a
     * goes out immediately, b waits until onCharacteristicWrite sends it. A refused write empties
     * the queue and returns false; with no handle or write characteristic it returns true without
     * writing.
     */
    boolean writeData(byte[] data) {
        boolean sendResult;
        synchronized (SEND_DATA_LOCK) {
            mSendDataList.add(data);
            if (mSendDataList.size() == 1) {
                if (mBluetoothGatt == null || mWriteCharacteristic == null) {
                    BleLog.d(TAG, "writeData : " + false);
                    return true;
                }
                mWriteCharacteristic.setValue(data);
                sendResult = mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
                BleLog.d(TAG, "writeData writeCharacteristic: " + sendResult);
                if (!sendResult) {
                    mSendDataList.clear();
                }
                return sendResult;
            } else {
                BleLog.d(TAG, "放入代发列表中 : " + HexUtil.bytesToHex(data));
                return true;
            }
        }
    }

    /**
     * Appends a batch and, when no packet is in flight, starts its first packet;
     * onCharacteristicWrite sends the rest one by one. Callers reach this through writeData(List),
     * which requires a handle and a write characteristic.
     */
    private void doSendData(List<byte[]> dataList) {
        byte[] data;
        synchronized (SEND_DATA_LOCK) {
            // Idleness is judged before adding, so a batch of 3 into an empty queue writes only
            // its first packet here.
            boolean idle = mSendDataList.isEmpty();
            mSendDataList.addAll(dataList);
            if (idle && !mSendDataList.isEmpty()) {
                data = mSendDataList.get(0);
                mWriteCharacteristic.setValue(data);
                boolean sendResult = mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
                BleLog.d(TAG, "doSendData sendResult: " + sendResult);
                if (!sendResult) {
                    // A refused first write is reported to the protocol, and the queue keeps its
                    // packets.
                    mBleProtocolImpl.onSendFailed();
                }
            }
        }
    }

    /**
     * Shares the send queue with writeData, but when nothing is in flight it writes its packet on
     * the log characteristic; a packet queued behind others is sent later by
     * onCharacteristicWrite.
     */
    boolean sendReceiveModelLogData(byte[] data) {
        BleLog.d(TAG, "sendReceiveModelLogData 是否申请接收日志: " + needRequestReceiveModelLog);
        if (!needRequestReceiveModelLog) {
            return true;
        }
        boolean sendResult;
        synchronized (SEND_DATA_LOCK) {
            mSendDataList.add(data);
            if (mSendDataList.size() == 1) {
                sendResult = false;
                // A missing handle or log characteristic counts as a refused write: the queue is
                // emptied and false returned.
                if (mBluetoothGatt != null && mReceiveLogCharacteristic != null) {
                    mReceiveLogCharacteristic.setValue(data);
                    sendResult = mBluetoothGatt.writeCharacteristic(mReceiveLogCharacteristic);
                    BleLog.d(TAG, "sendReceiveModelLogData : " + HexUtil.bytesToHex(data));
                }
                BleLog.d(TAG, "sendReceiveModelLogData writeData : " + sendResult);
                if (!sendResult) {
                    mSendDataList.clear();
                }
                return sendResult;
            } else {
                BleLog.d(TAG, "放入代发列表中 : " + HexUtil.bytesToHex(data));
                return true;
            }
        }
    }

    /**
     * Implemented by callers of addConfigStatusListener: onConfig carries statuses such as BLE_ON,
     * CONN_DEVICE_SUCCESS or CONFIG_FAIL, and onFoundDevice comes at most once per MAC per scan
     * round.
     */
    public interface ConfigStatusListener {
        void onConfig(BleNetConfig.ConfigMessage configStatus);

        void onFoundDevice(FoundDevice foundDevice);

        void onReceiveDeviceInfo(DeviceSearchRspInfo deviceInfo);

        void onReceiveThirdModel(String thirdModel, String pin);
    }

    /**
     * Holder idiom: the JVM initializes this class, and so builds the instance, once and
     * thread-safely on the first instance() call.
     */
    private static class SingleDeviceManager {
        private static BleConfigManager manager = new BleConfigManager();
    }
}
