/*
 * Builds a simulated phone from Robolectric shadows and runs the app on it in one test. The static
 * helpers set permissions, Bluetooth, location, Wi-Fi and the server flag, and start uses them
 * first so that state and advertisers exist when the activity comes up. It then waits up to five
 * seconds each for categories and for exactly three found devices, prints them, and draws the
 * decor view into an ARGB bitmap saved as a PNG.
 */
package com.garrevan.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garrevan.baseapp.R;
import com.garrevan.bean.CategoryScanBleDeviceBean;
import com.ralvitra.bleconfig.SimulatedBleDevice;
import com.zcyun.ralvitra.RalvitraSDK;
import com.zcyun.ralvitra.bean.export.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone that hosts the app (run with `mvn -q test -Dtest=AppHost`): grants the
 * permissions, turns Bluetooth, location and Wi-Fi on, seeds the cloud stand-in, lets stand-in
 * BLE devices advertise, starts the manifest's launcher activity, prints what it shows and saves
 * a PNG of the screen as target/app-host.png. The tests set up the host through it too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class AppHost {
    public static final String SSID = "HomeWifi";
    public static final String PASSWORD = "secret123";

    /** Permissions granted, Bluetooth and location on, Wi-Fi connected to SSID on 2.4 GHz. */
    public static Application hostOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        location(true);
        // 2437 MHz is a 2.4 GHz channel; a test can pass a 5 GHz frequency to wifi to take the
        // other band.
        wifi(SSID, 2437);
        RalvitraSDK.getMessageManager().setServerConnected(true);
        return app;
    }

    public static void location(boolean on) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(on);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Connected to ssid at frequency (MHz); a null ssid disconnects Wi-Fi. */
    public static void wifi(String ssid, int frequency) {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
        }
        shadowOf(info).setFrequency(frequency);
        shadowOf(wifiManager).setConnectionInfo(info);
        shadowOf(wifiManager).setScanResults(new ArrayList<>());
        NetworkInfo.State state = ssid == null ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED;
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(ssid == null
                        ? NetworkInfo.DetailedState.DISCONNECTED : NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(ssid == null ? null : networkInfo);
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo);
    }

    /** A stand-in device on the host's network. */
    public static SimulatedBleDevice device(String name, String bleMac, String model) {
        SimulatedBleDevice device = new SimulatedBleDevice();
        device.name = name;
        device.bleMac = bleMac;
        device.model = model;
        // A MAC of C0:FF:EE:00:00:01 gives wifiMac C0FFEE000001 and deviceId MT-C0FFEE000001.
        device.wifiMac = bleMac.replace(":", "");
        device.deviceId = "MT-" + device.wifiMac;
        device.networkSsid = SSID;
        device.networkPassword = PASSWORD;
        return device;
    }

    /** The launcher activity the manifest names, started as the phone starts it. */
    @SuppressWarnings("unchecked")
    public static Activity startLauncher() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        // Only the first match is used; with no launcher activity in the manifest, found is empty
        // and get(0) throws.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    @Test
    public void start() throws Exception {
        hostOn();
        RalvitraSDK.getDeviceCloud().putModelMap("TH01", "hdkkyq", "1234");
        device("MTLINK", "C0:FF:EE:00:00:01", "mdl800").advertise();
        device("MTLINK_yhsqgg", "C0:FF:EE:00:00:02", "yhsqgg").advertise();
        device("MTLINK_A_TH01_2", "C0:FF:EE:00:00:03", "th01").advertise();
        Activity activity = startLauncher();
        RecyclerView categories = activity.findViewById(R.id.category_list_rv);
        SimulatedBleDevice.waitFor(() -> categories.getAdapter().getItemCount() > 0, 5000);
        RecyclerView devices = activity.findViewById(R.id.ble_devcie_recyclerview);
        SimulatedBleDevice.waitFor(() -> devices.getAdapter().getItemCount() == 3, 5000);

        BaseQuickAdapter<Category, ?> categoryAdapter = (BaseQuickAdapter<Category, ?>) categories.getAdapter();
        for (int i = 0; i < categoryAdapter.getItemCount(); i++) {
            System.out.println("category: " + categoryAdapter.getItem(i).getName());
        }
        BaseQuickAdapter<CategoryScanBleDeviceBean, ?> deviceAdapter =
                (BaseQuickAdapter<CategoryScanBleDeviceBean, ?>) devices.getAdapter();
        for (int i = 0; i < deviceAdapter.getItemCount(); i++) {
            CategoryScanBleDeviceBean bean = deviceAdapter.getItem(i);
            System.out.println("found device: " + bean.getDeviceMac() + " as " + bean.getCategory().getName()
                    + " (" + bean.getCategory().getModelId() + ", type " + bean.getTypeForConfig() + ")");
        }

        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/app-host.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
