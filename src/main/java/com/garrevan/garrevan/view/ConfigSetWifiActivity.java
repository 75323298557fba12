/*
 * Collects the Wi-Fi name and password that a device should receive during network setup, then
 * hands them to the matching setup screen. On start, processLogic works out the device's add type,
 * registers receivers for connectivity and location-provider changes, and reads the connected SSID
 * through initRouteWifi. If an SSID can be read, the name field is locked to it; otherwise the
 * user types it. checkPermissions and checkLocationService lead back to initRouteWifi once
 * location permission and the location service are on, and a refusal at either step closes the
 * screen. The Next button runs a chain of checks before goToConfig picks the target screen and
 * saves the SSID and password to preferences, which later visits use to prefill the password.
 */
package com.garrevan.garrevan.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.gyf.barlibrary.ImmersionBar;
import com.ralvitra.bleconfig.BleConfigManager;
import com.ralvitra.bleconfig.BleNetConfig;
import com.garrevan.base.DataCache;
import com.garrevan.base.core.ListDialog;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.define.Constant;
import com.garrevan.base.prefs.PrefUtil;
import com.garrevan.base.util.DialogUtil;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.NetUtil;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.UiUtil;
import com.garrevan.base.util.WifiUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.LinearLayoutView;
import com.garrevan.garrevan.adapter.IntentRouter;
import com.garrevan.garrevan.helper.ActivityHelper;
import com.zcyun.ralvitra.RalvitraSDK;
import com.zcyun.ralvitra.bean.export.Category;

import java.io.File;

public class ConfigSetWifiActivity extends BaseActivity implements View.OnClickListener, LinearLayoutView.KeyBordStateListener {

    private static final String TAG = ConfigSetWifiActivity.class.getSimpleName();

    private View backView;
    private ImageButton funButton;
    private TextView nextButton;
    private EditText wifiNameEdit;
    private EditText wifiPasswordEdit;
    private TextView titleView;
    private View topView;
    private TextView wifiTip1View;
    private TextView wifiTip2View;
    private ImageView wifiTipImage;
    private ImageView hidePwdView;
    /**
     * Replaced with a new instance by each initRouteWifi call. The wifi-enabled check in
     * processLogic and the delayed read in wifiReceiver both use the latest instance, so
     * initRouteWifi must run before either of them.
     */
    private WifiUtil wifiUtil = null;
    private String deviceModel;
    private String addType;
    private Handler handler = new Handler();
    private BleNetConfig bleNetConfig;
    private LinearLayoutView rootLayout;
    private View wifiSettingLayout;
    private ImageView wifiSettingImage;
    /**
     * Set to true once a connected SSID has been read, and never set back to false here. While it
     * stays false, gpsReceiver retries initRouteWifi whenever location providers change.
     */
    private boolean ssidFromRoute = false;
    private ListDialog modelLogDialog;
    //点击图标使 密码可见
    private boolean pwdVisible;
    /**
     * The last submitted SSID and password, loaded from preferences in processLogic and
     * overwritten in goToConfig. They only decide whether the password field is prefilled when the
     * same network is connected again.
     */
    private String ssid;
    private String password;
    //是否显示过 非2.4G wifi 提示 dialog
    private boolean dialogShown;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_config_set_wifi);
        ActivityHelper.register(this);
    }

    @Override
    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        // Resize mode keeps the layout above the keyboard, and always-hidden stops the keyboard
        // from opening on entry, so onResume decides which field takes focus.
        mImmersionBar.statusBarDarkFont(false).keyboardEnable(true,
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN).init();
    }

    @Override
    protected void findViewById() {
        backView = findViewById(R.id.back_img);
        funButton = findViewById(R.id.btn_fun1);
        nextButton = findViewById(R.id.bind_step2_btn);
        wifiNameEdit = findViewById(R.id.bind_wifi_name);
        wifiPasswordEdit = findViewById(R.id.bind_wifi_password);
        titleView = findViewById(R.id.title);
        topView = findViewById(R.id.top);
        wifiTipImage = findViewById(R.id.img_wifi_tip);
        wifiTip1View = findViewById(R.id.tv_wifi_tip1);
        wifiTip2View = findViewById(R.id.tv_wifi_tip2);
        hidePwdView = findViewById(R.id.bind_device_hide_pwd);
        rootLayout = findViewById(R.id.root_layout);
        wifiSettingLayout = findViewById(R.id.img_to_wifi_setting_layout);
        wifiSettingImage = findViewById(R.id.img_to_wifi_setting);
    }

    @Override
    protected void processLogic() throws Exception {
        ImmersionBar.setTitleBar(this, topView);
        titleView.setText(R.string.set_device_wifi);

        // Afterwards only the module-log dialog in handleModelLogClick uses this object; receiving
        // module logs starts switched off and can be turned on from that dialog.
        bleNetConfig = new BleNetConfig(Global.appContext, null);
        bleNetConfig.enableLog(false, true, 7);
        bleNetConfig.setLogPath(Global.appContext, Constant.logDir);
        bleNetConfig.requestReceiveModelLog(false);
        // An add type passed in the intent wins. Otherwise it is taken from the model's category,
        // with a fallback lookup if that fails. If both lookups return null, addType stays null,
        // and goToConfig then picks the quick-connect screen unless deviceConfigFrom is 2.
        deviceModel = getIntent().getStringExtra("deviceModel");
        addType = getIntent().getStringExtra("deviceAddType");
        if (addType == null && deviceModel != null) {
            Category category = DataCache.getInstance().getCategory(deviceModel);
            if (category == null) {
                category = DataCache.getInstance().getCategoryFallback(deviceModel);
            }
            if (category != null) {
                addType = category.getType();
            }
        }

        ssid = PrefUtil.getString("wifiSSID", "");
        password = PrefUtil.getString("wifiPassword", "");
        // 监听网络变化广播
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Both receivers are registered before the first SSID read and are unregistered in
        // onDestroy.
        registerReceiver(wifiReceiver, filter);

        IntentFilter gpsFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(gpsReceiver, gpsFilter);

        //初始化获得连接wifi的ssid
        initRouteWifi();

        // Below Android 6.0 the permission and location-service steps are skipped, and the SSID
        // read above stands.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions(); //android 6.0动态权限检测
        }
        // wifi判断 未连接
        if(!wifiUtil.isWifiEnabled(Global.appContext)){
            LogUtil.debug(TAG, "processLogic wifi disable");
            wifiTipImage.setImageResource(R.drawable.icon_no_wifi);
            wifiTip1View.setText(R.string.config_device_sel_err_tip1);
            wifiTip2View.setText(R.string.config_device_sel_err_tip2);
            nextButton.setEnabled(false);
        }
        //显示明文密码
        pwdVisible = false;
        //是否显示了
        dialogShown = false;
    }

    @Override
    protected void setListener() {
        backView.setOnClickListener(this);
        funButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        hidePwdView.setOnClickListener(this);
        rootLayout.setKeyBordStateListener(this);
        wifiSettingImage.setOnClickListener(this);
        // Every touch event on the title bar feeds the hidden tap counter. Returning false leaves
        // the event unconsumed.
        topView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handleModelLogClick();
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // wifi名称可编辑，需要弹出键盘
        if(wifiNameEdit.isEnabled()){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    wifiNameEdit.requestFocus();
                    wifiNameEdit.setCursorVisible(true);
                }
            }, 200);
        }else{
            //否则弹出密码输入框键盘，
            wifiPasswordEdit.setFocusable(true);
            wifiPasswordEdit.setEnabled(true);
            wifiPasswordEdit.setFocusableInTouchMode(true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    wifiPasswordEdit.requestFocus();
                    wifiPasswordEdit.setCursorVisible(true);
                }
            }, 500);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_img) {
            this.finish();
        } else if (id == R.id.bind_step2_btn) {
            //定位权限没开
            if (!BleConfigManager.instance().isLocationServiceOpen()) {
                UiUtil.showToast(R.string.tip_location_permission_not_allowed);
                return;
            }
            //wifi未连接
            if(!NetUtil.isWifiConnected(this)){
                UiUtil.showToast(R.string.tip_wifi_not_open);
                return;
            }
            //无网络，不能连接
            if (!NetUtil.isNetworkAvailable(this)) {
                UiUtil.showToast(R.string.tip_network_unavailable);
                return;
            }
            //网络受限，不能连接到服务器
            if (!RalvitraSDK.getMessageManager().isServerConnected()) {//当前未连接到服务器
                UiUtil.showToast(R.string.tip_server_unconnect);
                return;
            }
            String inputWIFISsid = wifiNameEdit.getText().toString();
            String inputWIFIPassword = wifiPasswordEdit.getText().toString();
            //配网wifi的SSID不得为空
            if (TextUtils.isEmpty(inputWIFISsid)) {
                UiUtil.toast(RootActivity.context, R.string.tip_wifi_SSID_null);
                return;
            }

            // The non-2.4 GHz warning blocks only the first tap, because show24GTipDialog sets
            // dialogShown and only processLogic resets it. A second tap on the same network goes
            // on to setup.
            if (!dialogShown && !NetUtil.isWifi24G()) {
                show24GTipDialog();
                return;
            }
            //点击下一步后输入框失去焦点
            wifiPasswordEdit.setFocusable(false);
            //当密码框不为空时隐藏密码，与图标显示同步
            if (!TextUtils.isEmpty(inputWIFIPassword)) {
                // Example: setting pwdVisible to true before toggling makes
                // togglePasswordVisibility take its hide branch. The text ends up masked, the
                // pwd_off icon is shown and pwdVisible is false, so the next icon tap reveals the
                // password.
                wifiPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                pwdVisible = true;
                togglePasswordVisibility();
            }
            // 隐藏软件盘
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            wifiPasswordEdit.setCursorVisible(false);
            if (inputMethodManager != null) {
                // Uses the tapped button's window token to close the soft keyboard.
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            // 进入配网
            goToConfig();
        } else if (id == R.id.bind_device_hide_pwd) {
            togglePasswordVisibility();
        } else if (id == R.id.img_to_wifi_setting) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }
    }

    @Override
    protected void handleMsg(Message msg) {
        // Each of these three message codes closes the screen; any other code is ignored.
        switch (msg.what) {
            case 3014:
                finish();
                break;
            case 3022:
                finish();
                break;
            case 9027:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and that exception is only logged. The field is then set to null so a later
        // pass skips it.
        if (wifiReceiver != null) {
            try {
                unregisterReceiver(wifiReceiver);
            } catch (IllegalArgumentException e) {
                LogUtil.error(TAG, e.getMessage());
            }
            wifiReceiver = null;
        }

        if (gpsReceiver != null) {
            try {
                unregisterReceiver(gpsReceiver);
            } catch (IllegalArgumentException e) {
                LogUtil.error(TAG, e.getMessage());
            }
            gpsReceiver = null;
        }
    }

    @Override
    public void stateChange(int state) {
        // Only two states are handled: 0 shows the tip image and 1 removes it from the layout. Any
        // other value changes nothing.
        switch (state) {
            case 0:
                wifiTipImage.setVisibility(View.VISIBLE);
                break;
            case 1:
                wifiTipImage.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Only the Wi-Fi network's state counts on each connectivity broadcast. CONNECTED restores the
     * normal tips and, after 200 ms, reads the SSID again with the same locking and prefill rules
     * as initRouteWifi. DISCONNECTED shows the no-Wi-Fi tips and disables Next. Any other state,
     * such as connecting, leaves the screen unchanged.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo.State wifiState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            LogUtil.debug(TAG, "wifiChangeReceiver wifiState ： " + wifiState);
            if (wifiState != null && NetworkInfo.State.CONNECTED == wifiState) {
                wifiTipImage.setImageResource(R.drawable.icon_config_device_tip);
                wifiTip1View.setText(R.string.config_device_sel_tip1);
                wifiTip2View.setText(R.string.config_device_sel_tip2);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reads from the wifiUtil of the last initRouteWifi call without starting
                        // a new scan. Unlike initRouteWifi, this path does not apply the edit
                        // style to the locked name field.
                        String ssid = wifiUtil.getConnectedSsid(Global.appContext);
                        if (ssid != null) {
                            ssidFromRoute = true;
                            wifiNameEdit.setText(ssid);
                            wifiNameEdit.setTextColor(ContextCompat.getColor(Global.appContext,R.color.edit_text));
                            wifiNameEdit.setEnabled(false);
                            wifiNameEdit.setClickable(false);
                            nextButton.setEnabled(true);
                            // The saved password is filled in only when the connected SSID equals
                            // the saved one, with the cursor placed after its last character;
                            // otherwise the field is cleared.
                            if(ssid.equals(ConfigSetWifiActivity.this.ssid)&&password!=null){
                                wifiPasswordEdit.setText(password);
                                wifiPasswordEdit.setSelection(password.length());
                            }else {
                                wifiPasswordEdit.setText("");
                                wifiPasswordEdit.setSelection(0);
                            }
                            if(wifiUtil != null) {
                                LogUtil.debug(TAG, "ssid is 2.4G " + 1 + ": " + ssid + "," + wifiUtil.is24G(ssid));
                            }
                        }else {
                            // With no readable SSID, the name field is unlocked and focused so the
                            // user can type a name, and Next stays enabled.
                            nextButton.setEnabled(true);
                            wifiPasswordEdit.setText("");
                            wifiPasswordEdit.setSelection(0);
                            wifiNameEdit.setEnabled(true);
                            wifiNameEdit.setClickable(true);
                            wifiNameEdit.setFocusable(true);
                            wifiNameEdit.setFocusableInTouchMode(true);
                            wifiNameEdit.requestFocus();
                        }
                    }
                }, 200);
            } else if (NetworkInfo.State.DISCONNECTED == wifiState) {
                wifiTipImage.setImageResource(R.drawable.icon_no_wifi);
                wifiTip1View.setText(R.string.config_device_sel_err_tip1);
                wifiTip2View.setText(R.string.config_device_sel_err_tip2);
                nextButton.setEnabled(false);
            }
        }
    };

    /**
     * pwdVisible describes the state before the call. The method switches the field and icon to
     * the opposite state, moves the cursor to the end of the text, then flips the flag.
     */
    private void togglePasswordVisibility() {
        if (pwdVisible) {
            //密码隐藏时
            wifiPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            hidePwdView.setImageResource(R.drawable.pwd_off);
        } else {
            //密码可见时
            wifiPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            hidePwdView.setImageResource(R.drawable.pwd_on);
        }
        wifiPasswordEdit.setSelection(wifiPasswordEdit.getText().length());
        //取反 切换密码 可见和不可见
        pwdVisible = !pwdVisible;
    }

    private long lastClickTime = 0;
    private int clickCount = 0;

    /**
     * Example: touches at 0, 200, 400 and 600 ms give counts 0, 1, 2 and 3, so the fourth touch
     * opens the dialog. The first touch always resets the count because lastClickTime starts at 0,
     * and any gap of 300 ms or more also resets it.
     */
    private void handleModelLogClick() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime < 300) {// 300毫秒内连续点击
            clickCount++;
        } else {
            clickCount = 0;
        }
        lastClickTime = System.currentTimeMillis();
        if (clickCount >= 3) {
            String[] chooseItems = getResources().getStringArray(R.array.model_log_option);
            // Any copy still showing is dismissed before a new dialog replaces the field.
            if (modelLogDialog != null && modelLogDialog.isShowing()) {
                modelLogDialog.dismiss();
            }
            modelLogDialog = DialogUtil.createDialog(this, DialogUtil.TYPE_LIST);
            modelLogDialog.setTitle(getString(R.string.model_log));
            modelLogDialog.setItems(chooseItems);
            modelLogDialog.getDialog().setCanceledOnTouchOutside(false);
            modelLogDialog.show();
            modelLogDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        // Option 0 turns module-log receiving on, passing a ModelLog folder under
                        // the app log directory. Option 1 opens the log list screen. Either choice
                        // then closes the dialog.
                        case 0: // 打开日志接收
                            if (bleNetConfig != null) {
                                bleNetConfig.enableModelLog(true,3, Constant.logDir + File.separator + "ModelLog");
                                bleNetConfig.requestReceiveModelLog(true);
                                UiUtil.showToastText(getString(R.string.model_log_has_open));
                                LogUtil.debug(TAG, "模块日志接收开启");
                            }
                            break;
                        case 1: // 日志上传
                            startActivity(IntentRouter.createIntent("app_model_log_list"));
                            break;
                    }
                    modelLogDialog.dismiss();
                }
            });
            // Resetting the count means four more quick touches are needed to open the dialog
            // again.
            clickCount = 0;
        }
    }

    /**
     * Retries the SSID read when location providers change, but only while no SSID has been read
     * yet and location is now enabled.
     */
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.debug(TAG, "gpsReceiver : " + intent.getAction());
            if (intent.getAction() != null &&
                    intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                if (!ssidFromRoute && UiUtil.isLocationEnabled(context)) {
                    initRouteWifi();
                }
            }
        }
    };

    /**
     * Reached after both location permissions are granted. With the location service on it reads
     * the SSID; otherwise it asks the user to enable the service.
     */
    private void checkLocationService() {
        // 定位服务已打开则获取当前连接wifi的ssid
        boolean locationServiceStatus = BleConfigManager.instance().isLocationServiceOpen();
        LogUtil.debug(TAG, "requestLocationService location open : " + locationServiceStatus);
        if (locationServiceStatus) {
            initRouteWifi();
        } else { // 如果没有开启定位服务则提示需要打开定位
            // The dialog cannot be cancelled by back or an outside tap. Cancel closes the screen
            // with a toast; Settings opens the location settings screen, whose result is handled
            // in onActivityResult.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notify_title)
                    .setMessage(R.string.need_open_gps_notify)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UiUtil.toast(Global.appContext.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openLocationSettings(RootActivity.context);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }


    /**
     * Request code for the location settings screen, matched in onActivityResult.
     */
    public static final int REQUEST_CODE_LOCATION = 100;

    /**
     * Outside touches are ignored, so only the dialog's own button dismisses it. dialogShown is
     * set as soon as the dialog is shown, not when it is dismissed.
     */
    private void show24GTipDialog() {
        Dialog dialog = new Dialog(this, R.style.all_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_not_24g_tip);
        TextView knownTv = dialog.findViewById(R.id.tv_i_know);
        knownTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        dialogShown = true;
    }

    /**
     * Each call creates a fresh WifiUtil, starts a scan and refreshes its info before reading the
     * connected SSID. If an SSID is found, the name is locked, styled and Next is enabled, and the
     * password is prefilled only for the saved SSID. If not, the name field is unlocked and
     * focused and the password is cleared.
     */
    private void initRouteWifi() {

        wifiUtil = new WifiUtil(RootActivity.context);
        wifiUtil.startScan();
        wifiUtil.refreshWifiInfo();
        String ssid = wifiUtil.getConnectedSsid(Global.appContext);
        LogUtil.info(TAG, "RouteWifiSSID:" + ssid + ", is 2.4G : " + wifiUtil.is24G(ssid));
        if (ssid != null) {
            ssidFromRoute = true;
            wifiNameEdit.setText(ssid);
            wifiNameEdit.setTextColor(ContextCompat.getColor(Global.appContext,R.color.edit_text));
            wifiNameEdit.setEnabled(false);
            wifiNameEdit.setClickable(false);
            UiUtil.applyEditStyle(wifiNameEdit, null);
            nextButton.setEnabled(true);
            if(ssid.equals(ConfigSetWifiActivity.this.ssid)&&password!=null){
                wifiPasswordEdit.setText(password);
                wifiPasswordEdit.setSelection(password.length());
            }else {
                wifiPasswordEdit.setText("");
                wifiPasswordEdit.setSelection(0);
            }
        } else {
            nextButton.setEnabled(true);
            wifiPasswordEdit.setText("");
            wifiPasswordEdit.setSelection(0);
            wifiNameEdit.setEnabled(true);
            wifiNameEdit.setClickable(true);
            wifiNameEdit.setFocusable(true);
            wifiNameEdit.setFocusableInTouchMode(true);
            wifiNameEdit.requestFocus();
        }
    }

    private void goToConfig(){
        LogUtil.debug(TAG, "toConfig addType : " + addType);
        int deviceFrom = getIntent().getIntExtra("deviceConfigFrom", 1);
        LogUtil.debug(TAG, "配置来自 ：" + deviceFrom);
        // The field values replace the saved SSID and password; the same values go into the intent
        // and are written to preferences below.
        ssid = UiUtil.getText(wifiNameEdit);//wifi名称
        password = UiUtil.getText(wifiPasswordEdit);//wifi密码
        Intent intent = null;
        // The branches are tested in order: add types 700, 800 or 400 first, then deviceConfigFrom
        // 2, then add type 900, and anything else last. Example: addType 900 with deviceConfigFrom
        // 2 goes to the Bluetooth screen with type 3, because the second branch is tested first. A
        // null addType with deviceConfigFrom 1 goes to the quick-connect screen with type 1. The
        // AP branch does not forward deviceConfigFrom.
        if ("700".equals(addType) || "800".equals(addType)
                || "400".equals(addType)) {
            // 蓝牙配网
            intent = IntentRouter.createIntent("app_ble_config_status");
            intent.putExtra("deviceConfigType", 3);
            intent.putExtra("deviceConfigFrom", deviceFrom);
        } else if (deviceFrom == 2) {// 蓝牙配网
            intent = IntentRouter.createIntent("app_ble_config_status");
            intent.putExtra("deviceConfigType", 3);
            intent.putExtra("deviceConfigFrom", deviceFrom);
        }else if("900".equals(addType)){
            // wifi ap
            intent = IntentRouter.createIntent("app_wifi_ap_config_status");
            intent.putExtra("deviceConfigType", 2);
        } else { // wifi快连
            intent = IntentRouter.createIntent("app_wifi_smart_config_status");
            intent.putExtra("deviceConfigType", 1);
        }
        // Every branch adds the same extras, forwarding the values this screen received; oper_type
        // defaults to 4 when it was not passed in.
        if (intent != null) {
            intent.putExtra("wifiSSID", ssid);
            intent.putExtra("wifiPwd", password);
            intent.putExtra("deviceModel", deviceModel);
            intent.putExtra("bleDeviceMac", getIntent().getStringExtra("bleDeviceMac"));
            intent.putExtra("deviceOldModel", getIntent().getStringExtra("deviceOldModel"));
            intent.putExtra("deviceAddType", addType);
            intent.putExtra("deviceId", getIntent().getStringExtra("deviceId"));
            intent.putExtra("oper_type", getIntent().getIntExtra("oper_type", 4));
            onPrepareIntent(intent);
            startActivity(intent);
        }
        // 保存ssid和密码，下次进入时回填
        PrefUtil.putStrings(new String[]{"wifiSSID", "wifiPassword"}, new String[]{ssid, password});
    }

    /**
     * Called with the fully built intent just before it is started. The body is empty here, so
     * subclasses can add extras.
     */
    protected void onPrepareIntent(Intent intent) {

    }

    /**
     * Both coarse and fine location are required; background location is only logged. When both
     * are granted the location-service check follows; otherwise the request's answer arrives in
     * onRequestPermissionsResult.
     */
    protected void checkPermissions() {
        boolean coarseLocation = PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean fineLocation = PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean backGroundLocation = PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LogUtil.debug(TAG, "checkPermission 1,2,3: " + coarseLocation + "," + fineLocation + "," + backGroundLocation);
        if (coarseLocation && fineLocation) {
            checkLocationService();
        } else {//否则动态申请主要的权限
            PermissionUtil.requestLocationPermissions(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the location request is handled here. Only the first grant result decides; the rest are
        // just logged. An empty result array counts as a denial and closes the screen.
        if (requestCode == PermissionUtil.REQUEST_CODE_LOCATION) { // 多个权限申请
            for (int i = 0; i < grantResults.length; i++) {
                LogUtil.debug(TAG, "onRequestPermissionsResult grantResult : " + grantResults[i]);
            }
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkLocationService();
                } else { // 拒绝授权
                    UiUtil.toast(Global.appContext.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                    finish();
                }
            } else {
                UiUtil.toast(Global.appContext.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Any failure to open the settings screen, including the cast of the given context to
     * Activity, shows a toast and closes this screen.
     */
    private void openLocationSettings(Context context) {
        try {
            Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            ((Activity) context).startActivityForResult(gpsIntent, REQUEST_CODE_LOCATION);
        } catch (Exception e) {
            LogUtil.error(TAG, "startActivityLocationSetting err : " + e.getMessage());
            UiUtil.toast(Global.appContext.getApplicationContext(), R.string.tip_can_not_set_location);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.debug(TAG, "onActivityResult requestCode : " + requestCode);
        // On return from location settings the service is checked again. If it is still off, the
        // screen closes with a toast, so setup cannot continue without location.
        if (REQUEST_CODE_LOCATION == requestCode) {
            boolean locationServiceStatus = BleConfigManager.instance().isLocationServiceOpen();
            if (locationServiceStatus) {
                initRouteWifi();
            } else {
                UiUtil.toast(Global.appContext.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                finish();
            }
        }
    }
}
