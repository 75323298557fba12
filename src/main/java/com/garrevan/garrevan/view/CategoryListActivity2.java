/*
 * Runs the add-device screen. The screen has a header that lists nearby BLE devices found by a
 * scan, a scrollable category tree under it, a name search over categories, and a full-screen
 * rescan grid. onCreate binds views and listeners, then processLogic builds the adapters, loads
 * category lists on a background thread, starts the permission, location and Bluetooth checks that
 * end in startBleScan, and fills the tree after the header's first layout. Scan results reach
 * configListener, move to the UI thread, are checked against bound devices and earlier finds, are
 * matched to a category by model, and land in scanBleDevices, which both scan adapters show
 * through getVisibleDevices. A device whose name model has no mapping yet stays hidden until a
 * model-map message arrives through messageHandlerWrapper and re-adds it. Tapping a device, a
 * search result or a category builds the intent for the next setup screen.
 */
package com.garrevan.garrevan.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.gyf.barlibrary.ImmersionBar;
import com.ralvitra.bleconfig.BleConfigManager;
import com.ralvitra.bleconfig.BleNetConfig;
import com.ralvitra.bleconfig.ConfigListener;
import com.ralvitra.bleconfig.DeviceSearchRspInfo;
import com.ralvitra.bleconfig.FoundDevice;
import com.garrevan.base.DataManager;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Constant;
import com.garrevan.base.core.HandlerWrapper;
import com.garrevan.base.domain.DeviceInfo;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.SimpleTextWatcher;
import com.garrevan.base.util.UiUtil;
import com.garrevan.baseapp.R;
import com.garrevan.bean.CategoryScanBleDeviceBean;
import com.garrevan.view.custom.ClearEditText;
import com.garrevan.garrevan.adapter.IntentFactory;
import com.garrevan.garrevan.adapter.ThirdModelHelper;
import com.garrevan.garrevan.service.DeviceService;
import com.garrevan.garrevan.view.adapter.CategoryListAdapter2;
import com.garrevan.garrevan.view.adapter.CategoryScanBleDeviceAdapter;
import com.garrevan.garrevan.view.adapter.CategorySearchResultAdapter;
import com.garrevan.garrevan.view.adapter.CustomRecyclerLinearDecoration;
import com.garrevan.garrevan.widget.NestedScrollingParentLayout;
import com.zcyun.ralvitra.bean.export.Category;
import com.zcyun.ralvitra.bean.export.DeviceModelMapInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CategoryListActivity2 extends FragmentActivity implements View.OnClickListener {
    private static final String TAG = CategoryListActivity2.class.getSimpleName();
    /**
     * Key under which onCategoryClicked passes the category name to the guide screen.
     */
    public static final String EXTRA_DEVICE_MODEL_NAME = "device_model_name";
    /**
     * Request code for the system location settings screen; onActivityResult matches it to resume
     * the Bluetooth check when the user comes back.
     */
    public static final int REQUEST_OPEN_LOCATION_SETTINGS = 100;
    /**
     * processLogic reads these two from the launching intent, with defaults 4 and 1, and
     * onCategoryClicked forwards them; startConfigActivity always sends oper_type 4 instead.
     */
    protected int operType;
    protected int deviceConfigType;
    protected JSONArray extraJsonArray = new JSONArray();
    protected String extraModelName = null;
    protected ImmersionBar mImmersionBar;

    /**
     * Remembers the refresh button visibility last chosen by scrollListener, so that
     * dismissOverlays can restore it after the search overlay has forced the button to GONE.
     */
    private int refreshVisibility;

    private View topRootLayout;
    private View backImg;
    private NestedScrollingParentLayout nestedScrollingLayout;
    private View bleRootLayout;
    private RecyclerView bleDeviceRecyclerView;
    private View bleRefreshImg;
    private View scanNoDeviceReasonText;
    private View scanImg;
    private View searchRootLayout;
    private ClearEditText searchEditText;
    private ImageView bleSearchImg;
    private RecyclerView searchRecyclerView;
    private View bleSearchRootLayout;
    private RecyclerView categoryListRecyclerView;
    private View categoryShowRootLayout;
    private View bleCanNotScanLayout;
    private View reBleSearchText;
    private View bleScanTipLayout;
    /**
     * One animation object is started on both bleSearchImg and bleResearchImg.
     */
    private Animation rotateAnimation;

    /**
     * Kept so that a later call to showOpenBleDialog can dismiss the dialog that is still on
     * screen before it builds a new one.
     */
    private Dialog openBleDialog;

    private BleNetConfig bleNetConfig;

    private CategoryScanBleDeviceAdapter scanDeviceAdapter;

    private CategoryListAdapter2 categoryListAdapter;
    private CategorySearchResultAdapter categorySearchResultAdapter;

    /**
     * Second adapter over the same scan results, shown in the three-column grid of the rescan
     * overlay.
     */
    private CategoryScanBleDeviceAdapter scanDeviceAdapter2;

    private GridLayoutManager gridLayoutManager;
    private ListView listView;
    private BaseAdapter listAdapter;

    /**
     * scanBleDevices holds every device found in the current scan, including hidden entries that
     * wait for a model map; visibleScanBleDevices is the single filtered list that
     * getVisibleDevices refills on each call.
     */
    private List<CategoryScanBleDeviceBean> scanBleDevices = new ArrayList<>();
    private List<CategoryScanBleDeviceBean> visibleScanBleDevices = new ArrayList<>();
    /**
     * Volatile because the background thread in processLogic replaces these lists while the UI
     * thread reads them. Until that thread finishes they stay the empty initial lists, so a device
     * found earlier matches no category and a search finds nothing.
     */
    private volatile List<Category> categoryList = new ArrayList<>();
    private volatile List<Category> searchableCategories = new ArrayList<>();
    private List<Category> searchResults = new ArrayList<>();
    /**
     * Main-thread handler that runs scanTimeoutTask; onDestroy and startConfigActivity remove the
     * task from it.
     */
    private Handler handler = new Handler();
    private View bleRescanLayout;
    private View bleRescanTipLayout;
    private RecyclerView researchRecyclerView;
    private View bleResearchCanNotText;
    private ImageView bleResearchImg;
    private View topRescanRootLayout;
    private View categorySearchLayout;

    /**
     * The nested layout calls this as the header collapses or expands. The refresh button is shown
     * only while onShow is in effect.
     */
    private NestedScrollingParentLayout.ScrollListener scrollListener = new NestedScrollingParentLayout.ScrollListener() {

        @Override
        public void onHide() {
            refreshVisibility = View.GONE;
            bleRefreshImg.setVisibility(View.GONE);
        }

        @Override
        public void onShow() {
            refreshVisibility = View.VISIBLE;
            bleRefreshImg.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Runs 60 seconds after startBleScan. It stops the search and the spinner. It switches the
     * header to the can-not-scan layout only when scanBleDevices is empty, so a scan that found
     * only hidden entries keeps the searching layout.
     */
    private Runnable scanTimeoutTask = () -> {
        bleNetConfig.stopFindDeviceRemainListener();
        bleSearchImg.clearAnimation();
        if (scanBleDevices.isEmpty()) {
            bleSearchRootLayout.setVisibility(View.GONE);
            bleCanNotScanLayout.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Routes messages to handleMsg. processLogic registers it with addSelf and onDestroy removes
     * it, so no message reaches a destroyed screen through it.
     */
    private HandlerWrapper messageHandlerWrapper = new HandlerWrapper(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            CategoryListActivity2.this.handleMsg(msg);
            // Returning true marks every message as handled, including codes that handleMsg
            // ignores.
            return true;
        }
    });

    /**
     * Codes 1001, 1021, 3014 and 3022 close the screen. Code 2099 refreshes the tree and 2018
     * shows an error text, both through handleCategoryUpdate. Code 2095 carries a
     * DeviceModelMapInfo and 2125 carries a third-model string. Any other code is ignored.
     */
    private void handleMsg(Message msg) {
        switch (msg.what) {
            case 1001:
            case 1021:
                finish();
                break;
            case 2099:
                handleCategoryUpdate(msg, true);
                break;
            case 2018:
                handleCategoryUpdate(msg, false);
                break;

            case 3014:
                finish();
                break;

            case 2095:
                onModelMapReceived((DeviceModelMapInfo) msg.obj);
                break;

            case 2125:
                connectByThirdModel((String) msg.obj);
                break;

            case 3022:
                finish();
                break;

            default:
                break;
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive()) {
            // hideSoftInputFromWindow needs the focused view's window token, so nothing is hidden
            // when no view has focus.
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Called once, from the one-shot layout listener in processLogic. When the product JSON file
     * is missing, it only asks DataManager to build the category data. Only the else branch fills
     * the tree, resets the header device list and attaches the tap handlers of both scan adapters.
     */
    private void initData() {

        // For a productCode of "p1" this checks the file "p1.json" in the directory "products/p1".
        String targetDir = "products" + File.separator + AppConfig.productCode;
        String fileName = AppConfig.productCode + ".json";
        boolean existsFile = FileUtil.fileExists(targetDir, fileName);
        if (!existsFile) {
            DataManager.getInstance().initCategoryData(AppConfig.productCode, true);

        } else {
            Category parent = DataManager.getInstance().getRootCategory();
            List<Category> children = parent.getChildren();
            // A reload is requested for a null or empty child list, but the list fetched before
            // the reload is still the one handed to the adapter below.
            if (children == null || children.isEmpty()) {
                DataManager.getInstance().reloadCategoryData();
            }

            categoryListAdapter.setList(children);
            // Drops any device found before the first layout and gives the header adapter an empty
            // visible list.
            scanBleDevices.clear();
            scanDeviceAdapter.setNewInstance(getVisibleDevices(scanBleDevices));
            scanDeviceAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                    // A tapped scanned device passes its MAC, so startConfigActivity goes to the
                    // Wi-Fi setup screen. typeForConfig was set in addScanDevice.
                    startConfigActivity(scanDeviceAdapter.getItem(position).getCategory(), scanDeviceAdapter.getItem(position).getTypeForConfig(), scanDeviceAdapter.getItem(position).getDeviceMac());
                }
            });

            scanDeviceAdapter2.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                    startConfigActivity(scanDeviceAdapter2.getItem(position).getCategory(), scanDeviceAdapter2.getItem(position).getTypeForConfig(), scanDeviceAdapter2.getItem(position).getDeviceMac());
                }
            });



        }
    }

    /**
     * Overload without parameters. The calls inside it take an id and so resolve to the Activity
     * method. It must run before setListener and processLogic, because both dereference these
     * fields.
     */
    protected void findViewById() {
        bleDeviceRecyclerView = findViewById(R.id.ble_devcie_recyclerview);
        topRootLayout = findViewById(R.id.top_root_layout);
        backImg = findViewById(R.id.back_img);
        bleRefreshImg = findViewById(R.id.img_ble_reflesh);
        scanImg = findViewById(R.id.img_scan);
        searchEditText = findViewById(R.id.edit_search);
        searchRootLayout = findViewById(R.id.search_root_layout);
        bleSearchRootLayout = findViewById(R.id.ble_search_root_layout);
        bleCanNotScanLayout = findViewById(R.id.ble_can_not_scan_layout);
        scanNoDeviceReasonText = findViewById(R.id.tv_scan_no_device_reason);
        bleScanTipLayout = findViewById(R.id.ble_scan_tip_layout);
        nestedScrollingLayout = findViewById(R.id.category_root_layout);
        searchRecyclerView = findViewById(R.id.rv_search);
        bleSearchImg = findViewById(R.id.img_ble_search);
        reBleSearchText = findViewById(R.id.tv_re_ble_search);
        categoryListRecyclerView = findViewById(R.id.category_list_rv);
        bleRootLayout = findViewById(R.id.ble_root_layout);
        categoryShowRootLayout = findViewById(R.id.cateory_show_root_layout);
        bleRescanLayout = findViewById(R.id.ble_rescan_layout);
        bleRescanTipLayout = findViewById(R.id.ble_rescan_tip_layout);
        bleResearchCanNotText = findViewById(R.id.tv_ble_research_can_not);
        researchRecyclerView = findViewById(R.id.rv_research);
        bleResearchImg = findViewById(R.id.img_ble_research);
        topRescanRootLayout = findViewById(R.id.top_rescan_root_layout);
        categorySearchLayout = findViewById(R.id.category_search_layout);
    }

    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        // Uses dark status bar icons. The soft keyboard neither resizes nor pans the window and
        // starts hidden.
        mImmersionBar.statusBarDarkFont(true).keyboardEnable(true,
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN).init();
    }

    /**
     * The result code is ignored. Only whether location service is now on decides the outcome. If
     * it is on, the Bluetooth check runs; if it is still off, a toast shows and the screen closes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_OPEN_LOCATION_SETTINGS) {
            if (BleConfigManager.instance().isLocationServiceOpen()) {
                if (!BleConfigManager.instance().isBleEnable()) {
                    showOpenBleDialog();
                } else {
                    startBleScan();
                }
            } else {
                UiUtil.showToast(AppContext.currentActivity.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the search or rescan overlay. The default back action runs only when
        // neither overlay is shown.
        if (!dismissOverlays()) {
            super.onBackPressed();
        }
    }

    /**
     * Single handler for every view that setListener registers with this.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_img) {
            if (!dismissOverlays()) {
                finish();
            }

        } else if (id == R.id.img_ble_reflesh) {
            startRescan();

        } else if (id == R.id.tv_re_ble_search) {

            // From API 23 the runtime permission and the location service are checked first. Below
            // API 23 only the Bluetooth state is checked. processLogic and startRescan use the
            // same branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestBlePermission();
            } else {
                if (!BleConfigManager.instance().isBleEnable()) {
                    showOpenBleDialog();
                } else {
                    startBleScan();
                }
            }


        } else if (id == R.id.img_scan) {
            startActivity(IntentFactory.createIntent("app_scan_code"));

        } else if (id == R.id.tv_scan_no_device_reason || id == R.id.tv_ble_research_can_not) {
            // Opens the web screen with the URL and title taken from string resources.
            Intent intent = IntentFactory.createIntent("app_web");
            intent.putExtra("url", getString(R.string.url_can_not_find_ble_device_reason));
            intent.putExtra("title", getString(R.string.find_nearby_ble_device));
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_list2);

        // Set before processLogic because BleNetConfig, the toasts and BottomSpaceDecoration read
        // AppContext.currentActivity.
        AppContext.currentActivity = this;
        initImmersionBar();

        findViewById();
        setListener();
        // processLogic
        try {
            // An exception here is only logged. The screen stays with whatever was built before
            // the failure.
            processLogic();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error(TAG, "processLogic()出现了异常 " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the message handler and drops a pending scan timeout, so neither touches
        // views after destroy.
        messageHandlerWrapper.removeSelf(messageHandlerWrapper);
        handler.removeCallbacks(scanTimeoutTask);

        if (mImmersionBar != null) {
            mImmersionBar.destroy();
        }

        if (rotateAnimation != null) {
            rotateAnimation.cancel();
            bleSearchImg.clearAnimation();
        }

        // Null check because bleNetConfig is created only once processLogic gets that far.
        if (null != bleNetConfig) {
            bleNetConfig.stopFindDevice();
        }
    }

    /**
     * REQUEST_CODE_LOCATION is the location permission request. An empty result closes the
     * screen. A non-empty denied result does nothing, and the screen stays.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PermissionUtil.REQUEST_CODE_LOCATION: {
                if (grantResults.length > 0) {
                    // A grant leads into the location service check, which can end in a scan or in
                    // the open-Bluetooth dialog.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        checkLocationAndBle();
                    }
                } else {
                    // 没有权限，结束界面
                    UiUtil.showToast(AppContext.currentActivity.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                    finish();
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Points AppContext.currentActivity back at this screen on return, because helpers here
        // read it.
        AppContext.currentActivity = this;
    }

    /**
     * Runs after findViewById and setListener. Order matters: adapters exist before the permission
     * chain can start a scan, and initData runs only after the first layout.
     */
    protected void processLogic() throws Exception {
        ImmersionBar.setTitleBar(this, topRootLayout);
        operType = getIntent().getIntExtra("oper_type", 4);
        deviceConfigType = getIntent().getIntExtra("deviceConfigType", 1);
        // The Bluetooth header collapses over the category list when the content scrolls.
        nestedScrollingLayout.setHeaderView(bleRootLayout);
        nestedScrollingLayout.setScrollContent(categoryListRecyclerView, categoryShowRootLayout, null);
        nestedScrollingLayout.setScrollListener(scrollListener);
        // The refresh button starts hidden; scrollListener.onShow reveals it.
        refreshVisibility = View.GONE;
        bleRefreshImg.setVisibility(View.GONE);

        // Both scan adapters are built on the same scanBleDevices object. Later calls give them
        // the filtered visible list instead.
        scanDeviceAdapter = new CategoryScanBleDeviceAdapter(R.layout.item_category_scan_ble_device, scanBleDevices);
        scanDeviceAdapter2 = new CategoryScanBleDeviceAdapter(R.layout.item_category_scan_ble_device2, scanBleDevices);

        LinearLayoutManager bleDeviceLinearLayoutManager = new LinearLayoutManager(this);
        bleDeviceLinearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);

        bleDeviceRecyclerView.setLayoutManager(bleDeviceLinearLayoutManager);
        bleDeviceRecyclerView.setAdapter(scanDeviceAdapter);
        bleDeviceRecyclerView.addItemDecoration(new CustomRecyclerLinearDecoration(getResources().getDimensionPixelOffset(R.dimen.category_scan_device_item_space)));

        categorySearchResultAdapter = new CategorySearchResultAdapter(null);
        searchRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        searchRecyclerView.setAdapter(categorySearchResultAdapter);
        categorySearchResultAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                LogUtil.debug(TAG, "点击搜索到的 ：" + categorySearchResultAdapter.getItem(position).getName());
                // Search results have no MAC, so startConfigActivity picks the scan-code or guide
                // screen from the category type.
                startConfigActivity(categorySearchResultAdapter.getItem(position), categorySearchResultAdapter.getItem(position).getType(), null);
            }
        });

        // Three columns for the rescan grid, with a 30 dp bottom gap under each item.
        gridLayoutManager = new GridLayoutManager(this, 3);
        researchRecyclerView.setLayoutManager(gridLayoutManager);
        researchRecyclerView.addItemDecoration(new BottomSpaceDecoration());
        researchRecyclerView.setAdapter(scanDeviceAdapter2);

        // Loads the full and searchable category lists off the UI thread and fills the volatile
        // fields.
        new Thread(new Runnable() {
            @Override
            public void run() {
                categoryList = DataManager.getInstance().getAllCategories();
                searchableCategories = DataManager.getInstance().getSearchCategories();
            }
        }).start();

        messageHandlerWrapper.addSelf(messageHandlerWrapper);

        // 动画
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_repeat);
        // One turn every 2000 ms. The linear interpolator keeps the speed constant across repeats.
        rotateAnimation.setDuration(2000);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        // configListener receives Bluetooth state changes and found devices from this object.
        bleNetConfig = new BleNetConfig(AppContext.currentActivity, configListener);
        bleNetConfig.enableLog(false, true, 7);
        bleNetConfig.setLogPath(AppContext.currentActivity, Constant.logDir);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestBlePermission();
        } else {
            if (!BleConfigManager.instance().isBleEnable()) {
                showOpenBleDialog();
            } else {
                startBleScan();
            }
        }

        // Created here, before the layout listener below can call initData, which reads this
        // adapter.
        categoryListAdapter = new CategoryListAdapter2(null);
        categoryListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        categoryListRecyclerView.setAdapter(categoryListAdapter);
        categoryListAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                onCategoryClicked(categoryListAdapter.getItem(position));
            }
        });

        bleRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Removed first so that initData runs on the first global layout only.
                bleRootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                initData();
            }
        });

    }

    protected void setListener() {
        backImg.setOnClickListener(this);
        scanNoDeviceReasonText.setOnClickListener(this);
        bleRefreshImg.setOnClickListener(this);
        scanImg.setOnClickListener(this);
        reBleSearchText.setOnClickListener(this);
        bleResearchCanNotText.setOnClickListener(this);

        // Gaining focus opens the search overlay and hides the scan areas and buttons. Losing
        // focus does not reverse this; dismissOverlays does.
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchRootLayout.setVisibility(View.VISIBLE);

                    bleRescanLayout.setVisibility(View.GONE);
                    nestedScrollingLayout.setVisibility(View.GONE);
                    bleRefreshImg.setVisibility(View.GONE);
                    scanImg.setVisibility(View.GONE);
                }
            }
        });

        searchEditText.addTextChangedListener(searchTextWatcher);

    }

    /**
     * Location service on leads to the Bluetooth state check. Location service off shows a dialog
     * that cannot be dismissed: Cancel closes the screen with a toast, and Settings opens location
     * settings for a result.
     */
    private void checkLocationAndBle() {
        if (BleConfigManager.instance().isLocationServiceOpen()) {
            if (!BleConfigManager.instance().isBleEnable()) {
                showOpenBleDialog();
            } else {
                startBleScan();
            }

        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notify_title)
                    .setMessage(R.string.need_open_gps_notify)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UiUtil.showToast(AppContext.currentActivity.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // openLocationSettings casts this context to Activity to use
                            // startActivityForResult.
                            openLocationSettings(AppContext.currentActivity);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }


    private void showOpenBleDialog() {
        // The header shows the can-not-scan layout and the spinner stops while Bluetooth is off.
        bleSearchRootLayout.setVisibility(View.GONE);
        bleCanNotScanLayout.setVisibility(View.VISIBLE);
        bleSearchImg.clearAnimation();

        if (null != openBleDialog && openBleDialog.isShowing()) {
            openBleDialog.dismiss();
        }
        openBleDialog = new Dialog(this, R.style.all_dialog);
        openBleDialog.setCanceledOnTouchOutside(false);
        openBleDialog.setContentView(R.layout.dialog_open_ble);
        openBleDialog.findViewById(R.id.tv_open_ble).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registers configListener before Bluetooth is switched on; its BLE_ON branch
                // calls startBleScan.
                bleNetConfig.addConfigListener(configListener);
                BleConfigManager.instance().openBle();
                openBleDialog.dismiss();
            }
        });
        openBleDialog.show();
    }

    private ConfigListener configListener = new ConfigListener() {

        @Override
        public void onConfig(BleNetConfig.ConfigMessage configMessage) {
            // The callback may arrive off the UI thread, and both branches touch views and
            // adapters.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (configMessage == BleNetConfig.ConfigMessage.BLE_OFF) {
                        // When Bluetooth turns off, all found devices are dropped, including
                        // hidden ones, and the can-not-scan layout is shown.
                        scanBleDevices.clear();
                        scanDeviceAdapter.setNewInstance(getVisibleDevices(scanBleDevices));
                        scanDeviceAdapter2.setNewInstance(getVisibleDevices(scanBleDevices));
                        bleSearchRootLayout.setVisibility(View.GONE);
                        bleCanNotScanLayout.setVisibility(View.VISIBLE);
                        bleSearchImg.clearAnimation();

                    } else if (configMessage == BleNetConfig.ConfigMessage.BLE_ON) {
                        startBleScan();
                    }

                }
            });
        }

        @Override
        public void onFindDevice(final FoundDevice foundDevice) {
            LogUtil.debug(TAG, "onFindDevice : " + foundDevice.getDeviceName());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onDeviceFound(foundDevice);
                }
            });
        }

        // Device info and third-model callbacks are not used by this screen.
        @Override
        public void onReceiveDeviceInfo(DeviceSearchRspInfo deviceSearchRspInfo) {

        }

        @Override
        public void onReceiveThirdModel(String thirdModel, String pin) {

        }
    };

    /**
     * Runs on the UI thread. It skips devices that are already bound or already listed. It then
     * resolves the model from the name's third underscore segment through
     * AppContext.deviceModelMap. An unmapped model is stored hidden and queried. Everything else
     * goes to addScanDevice.
     */
    protected void onDeviceFound(FoundDevice foundDevice) {
        // All later matching needs the BLE MAC, so a device without one is dropped.
        if (null == foundDevice.getDeviceMac()) {
            LogUtil.debug(TAG, "device  getDeviceMac null");
            return;
        }

        List<DeviceInfo> devices = DeviceService.getInstance().getDevices();
        boolean existed = false;
        String mtDid = null;

        for (DeviceInfo device : devices) {
            String ddid = device.getDid();
            if (null != ddid) {
                // Once any bound id starts with "MT-", mtDid becomes "MT-" plus the found Wi-Fi
                // MAC. For Wi-Fi MAC "A1B2" that is "MT-A1B2", compared without case.
                if (ddid.startsWith("MT-")) {
                    mtDid = "MT-" + foundDevice.getWifiMac();
                }
                // Colons are removed on either side. For example, bound id "AA:BB:CC" matches
                // found MAC "AABBCC", and bound id "AABBCC" matches found MAC "AA:BB:CC".
                if (ddid.equalsIgnoreCase(mtDid) || ddid.equalsIgnoreCase(foundDevice.getDeviceMac()) || ddid.equalsIgnoreCase(foundDevice.getDeviceMac().replaceAll(":", ""))
                        || ddid.replaceAll(":", "").equalsIgnoreCase(foundDevice.getDeviceMac())) {
                    existed = true;
                    break;
                }
            }
        }

        if (existed) {
            return;
        }

        // 检查是否已添加
        for (CategoryScanBleDeviceBean canBleDevice : scanBleDevices) {
            if (foundDevice.getDeviceMac().equalsIgnoreCase(canBleDevice.getDeviceMac())) {
                return;
            }
        }

        if (null != foundDevice.getDeviceName()) {
            // For a name "a_b_m1_2" the split gives four parts: model "m1" from index 2 and firm
            // code "2" from index 3. A name with two or fewer parts keeps the model reported by
            // the scan.
            String[] nameArray = foundDevice.getDeviceName().split("_");
            if (nameArray.length > 2) {
                String model = nameArray[2];
                DeviceModelMapInfo deviceModelMapInfo = AppContext.deviceModelMap.get(model);
                if (null == deviceModelMapInfo) {
                    // Placeholder with no category and needShow false. getVisibleDevices leaves it
                    // out until onModelMapReceived replaces it.
                    CategoryScanBleDeviceBean canBleDevice = new CategoryScanBleDeviceBean(null, foundDevice.getDeviceMac(), foundDevice.getWifiMac());
                    canBleDevice.setNeedShow(false);
                    canBleDevice.setThirdModel(model);
                    canBleDevice.setDeviceScanModel(foundDevice.getDeviceModel());
                    canBleDevice.setDeviceName(foundDevice.getDeviceName());
                    if (nameArray.length > 3) {
                        canBleDevice.setThirdFirmCode(nameArray[3]);
                    }
                    scanBleDevices.add(canBleDevice);

                    String thirdFirmCode = canBleDevice.getThirdFirmCode();
                    // A firm code of 2 adds "HUM" to the query. When the name has no fourth
                    // segment the code is null and the model is queried without it.
                    try {
                        if (thirdFirmCode != null && Integer.parseInt(thirdFirmCode) == 2) {
                            ThirdModelHelper.queryModelMap(canBleDevice.getThirdModel(), "HUM");
                        } else {
                            ThirdModelHelper.queryModelMap(canBleDevice.getThirdModel(), "");
                        }
                    } catch (Exception e) {
                        LogUtil.error(TAG, "thirdFirmCode error : " + e.getMessage());
                    }

                    // The device is not shown now. The model-map reply, handled as code 2095,
                    // re-adds it.
                    return;

                } else {
                    // A cached mapping replaces the scanned model with the mapped one before the
                    // category lookup.
                    foundDevice.setDeviceModel(deviceModelMapInfo.getModel());
                }
            }
        }

        // Also reached when the name is null or has two or fewer segments; then the model reported
        // by the scan is used unchanged.
        addScanDevice(foundDevice.getDeviceModel(), foundDevice.getDeviceMac(), foundDevice.getWifiMac(), foundDevice.getDeviceName());
    }

    /**
     * Returns the same reused list object on every call. It is cleared and refilled each time, so
     * both adapters end up holding that one list after consecutive calls.
     */
    private List<CategoryScanBleDeviceBean> getVisibleDevices(List<CategoryScanBleDeviceBean> sourceDevices) {
        visibleScanBleDevices.clear();
        for (CategoryScanBleDeviceBean data : sourceDevices) {
            if (data.isNeedShow()) {
                visibleScanBleDevices.add(data);
            }
        }
        return visibleScanBleDevices;
    }

    /**
     * Takes the first category in categoryList whose modelId or oldModel equals the model,
     * ignoring case. The parent is that category itself, except for "yhsqgg", where it is the
     * grandparent if one exists, else the parent. Nothing is added when no category matches or the
     * parent stays null.
     */
    private void addScanDevice(String deviceModel, String deviceMac, String wifiMac, String deviceName) {
        Category parent = null;
        Category current = null;

        for (Category category : categoryList) {
            if ((category.getModelId() != null && category.getModelId().equalsIgnoreCase(deviceModel)) || category.getOldModel().equalsIgnoreCase(deviceModel)) {
                current = category;
                if ("yhsqgg".equalsIgnoreCase(deviceModel)) {
                    if (current.getParent() != null) {
                        if (current.getParent().getParent() != null) {
                            parent = current.getParent().getParent();
                        } else {
                            parent = current.getParent();
                        }
                    }
                } else {
                    parent = category;
                }
                break;
            }
        }

        if (null != current && null != parent) {
            CategoryScanBleDeviceBean canBleDevice = new CategoryScanBleDeviceBean(current, deviceMac, wifiMac);
            // These two names get config type "700". Every other device uses its category's type.
            if ("MTLINK".equalsIgnoreCase(deviceName) || "MTLINK_yhsqgg".equalsIgnoreCase(deviceName)) {
                canBleDevice.setTypeForConfig("700");
            } else {
                canBleDevice.setTypeForConfig(current.getType());
            }
            bleSearchRootLayout.setVisibility(View.VISIBLE);
            bleCanNotScanLayout.setVisibility(View.GONE);
            canBleDevice.setParentCategory(parent);

            scanBleDevices.add(canBleDevice);
            scanDeviceAdapter.setNewInstance(getVisibleDevices(scanBleDevices));
            scanDeviceAdapter2.setNewInstance(getVisibleDevices(scanBleDevices));


            // In the rescan overlay the first device swaps the waiting tip for the grid.
            if (bleRescanLayout.isShown()) {
                researchRecyclerView.setVisibility(View.VISIBLE);
                bleRescanTipLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finds the hidden entry whose third model equals the reply's third model. It removes that
     * entry and caches the mapping so later finds of that model skip the query. It then re-adds
     * the device with the mapped model. If no category matches that model, the device is gone from
     * the list.
     */
    private void onModelMapReceived(DeviceModelMapInfo deviceModelMapInfo) {
        if (null != deviceModelMapInfo) {
            CategoryScanBleDeviceBean findCanBleDevice = null;
            for (CategoryScanBleDeviceBean canBleDevice : scanBleDevices) {
                if (null != deviceModelMapInfo.getThirdModel() && deviceModelMapInfo.getThirdModel().equals(canBleDevice.getThirdModel())) {
                    findCanBleDevice = canBleDevice;
                    break;
                }
            }

            if (null != findCanBleDevice) {
                scanBleDevices.remove(findCanBleDevice);
                AppContext.deviceModelMap.put(deviceModelMapInfo.getThirdModel(), deviceModelMapInfo);
                addScanDevice(deviceModelMapInfo.getModel(), findCanBleDevice.getDeviceMac(), findCanBleDevice.getWifiMac(), findCanBleDevice.getDeviceName());
            }
        }
    }

    /**
     * Opens the full-screen rescan overlay with a colored status bar and a spinner, then runs the
     * same permission, location and Bluetooth chain as processLogic.
     */
    private void startRescan() {
        topRescanRootLayout.setVisibility(View.VISIBLE);
        bleRescanLayout.setVisibility(View.VISIBLE);
        searchRootLayout.setVisibility(View.GONE);
        nestedScrollingLayout.setVisibility(View.GONE);
        researchRecyclerView.setVisibility(View.GONE);
        bleRescanTipLayout.setVisibility(View.VISIBLE);
        categorySearchLayout.setVisibility(View.GONE);

        bleResearchImg.startAnimation(rotateAnimation);
        mImmersionBar.statusBarColor(R.color.status_bar_color).init();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestBlePermission();
        } else {
            if (!BleConfigManager.instance().isBleEnable()) {
                showOpenBleDialog();
            } else {
                startBleScan();
            }
        }
    }

    /**
     * Closes the search overlay first, else the rescan overlay, and returns true when either was
     * closed. onBackPressed and the back button fall back to leaving the screen on false.
     */
    private boolean dismissOverlays() {
        if (searchRootLayout.isShown()) {
            searchRootLayout.setVisibility(View.GONE);
            nestedScrollingLayout.setVisibility(View.VISIBLE);
            // Restores the refresh button to what scrollListener last set, not to VISIBLE.
            bleRefreshImg.setVisibility(refreshVisibility);
            scanImg.setVisibility(View.VISIBLE);

            searchEditText.getText().clear();
            hideKeyboard();
            searchEditText.clearFocus();
            searchResults.clear();

            return true;
        }

        if (bleRescanLayout.isShown()) {
            topRescanRootLayout.setVisibility(View.GONE);
            // The rescan overlay colored the status bar; closing it makes the bar transparent
            // again.
            mImmersionBar.statusBarColor(R.color.transparent).init();

            bleRescanLayout.setVisibility(View.GONE);
            nestedScrollingLayout.setVisibility(View.VISIBLE);
            bleRefreshImg.setVisibility(View.VISIBLE);
            scanImg.setVisibility(View.VISIBLE);
            categorySearchLayout.setVisibility(View.VISIBLE);

            bleResearchImg.clearAnimation();

            return true;
        }

        return false;
    }

    /**
     * Uses the first stored entry with this third model and adds it again with the model reported
     * by the scan, skipping the name-based mapping.
     */
    private void connectByThirdModel(String thirdModel) {
        if (null == thirdModel) {
            return;
        }

        for (CategoryScanBleDeviceBean device : scanBleDevices) {
            if (thirdModel.equals(device.getThirdModel())) {
                addScanDevice(device.getDeviceScanModel(), device.getDeviceMac(), device.getWifiMac(), device.getDeviceName());

                break;
            }
        }
    }

    /**
     * Filters on each text change. Matching is a case-sensitive substring test on the category
     * name. Clearing the text matches every named category, since any string contains the empty
     * string.
     */
    private SimpleTextWatcher searchTextWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            searchResults.clear();
            if (null != searchableCategories) {
                for (Category searchableCategory : searchableCategories) {
                    if (null != searchableCategory.getName() && searchableCategory.getName().contains(s)) {
                        searchResults.add(searchableCategory);
                    }
                }
                // The adapter receives the searchResults object itself, which the next change
                // clears and refills.
                categorySearchResultAdapter.setNewInstance(searchResults);
            }
        }
    };

    /**
     * status true rebuilds the tree from the root's current children. false shows the message text
     * when it is non-empty.
     */
    protected void handleCategoryUpdate(Message msg, boolean status) {
        if (status) {
            Category parent = DataManager.getInstance().getRootCategory();
            List<Category> children = parent.getChildren();
            categoryListAdapter.setList(children);
        } else {
            String errorMessage = (String) msg.obj;
            if (!TextUtils.isEmpty(errorMessage)) {
                UiUtil.showTip(errorMessage);
            }
        }
    }

    /**
     * Without the permission the system prompt opens and onRequestPermissionsResult continues the
     * chain. With it the location check runs at once.
     */
    protected void requestBlePermission() {
        if (!BleConfigManager.instance().selfBlePermissionGranted()) {
            PermissionUtil.requestLocationPermission(CategoryListActivity2.this);
        } else {
            checkLocationAndBle();
        }
    }

    private void openLocationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ((Activity) context).startActivityForResult(intent, REQUEST_OPEN_LOCATION_SETTINGS);
    }

    /**
     * Empties both adapters and restarts the device search with "MTLINK". removeCallbacks before
     * postDelayed keeps repeated scans from stacking timers, so the timeout always falls 60000 ms
     * after the latest start.
     */
    private void startBleScan() {
        scanBleDevices.clear();
        scanDeviceAdapter.setList(scanBleDevices);
        scanDeviceAdapter2.setList(scanBleDevices);

        bleNetConfig.stopFindDevice();
        bleNetConfig.justFindDevice("MTLINK");

        handler.removeCallbacks(scanTimeoutTask);
        handler.postDelayed(scanTimeoutTask, 60 * 1000);
        bleSearchImg.startAnimation(rotateAnimation);
        bleSearchRootLayout.setVisibility(View.VISIBLE);
        bleCanNotScanLayout.setVisibility(View.GONE);
        bleScanTipLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Without a MAC, a type starting with "200" or "002" opens the scan-code screen and any other
     * type opens the guide; both use config source 1. With a MAC the Wi-Fi setup screen opens with
     * config source 2 and the MAC. For example, type "2001" goes to scan-code.
     */
    private void startConfigActivity(Category category, String type, String bleMac) {
        Intent intent;
        if (null == bleMac) {

            boolean isScan = false;
            String scanTypes = "200,002";
            // The split gives the two prefixes "200" and "002"; a null type matches neither.
            String[] typeArray = scanTypes.split(",");
            for (String typeStr : typeArray) {
                if (null != type && type.startsWith(typeStr)) {
                    isScan = true;
                    break;
                }
            }

            if (isScan) {
                intent = IntentFactory.createIntent("app_scan_code");
            } else {
                intent = IntentFactory.createIntent("app_add_guide");
            }
            intent.putExtra("deviceConfigFrom", 1);

        } else {
            intent = IntentFactory.createIntent("app_config_set_wifi");
            intent.putExtra("deviceConfigFrom", 2);
            intent.putExtra("bleDeviceMac", bleMac);
        }

        intent.putExtra("oper_type", 4);
        intent.putExtra("deviceModel", category.getModelId());
        intent.putExtra("deviceOldModel", category.getOldModel());
        intent.putExtra("deviceAddType", type);
        startActivity(intent);

        // Leaving for setup stops the search and its pending timeout.
        handler.removeCallbacks(scanTimeoutTask);
        bleNetConfig.stopFindDevice();
    }

    /**
     * A category with children opens another category list with its JSON. Type prefix "200" opens
     * the scan-code screen, and "002" does the same with the model; both close this screen. Any
     * other type opens the guide, and this screen stays.
     */
    private void onCategoryClicked(Category category) {
        // 跳往分类列表
        if (category.hasChildren()) {
            Intent intent = IntentFactory.createIntent("app_category_list");
            intent.putExtra("data_json", DataManager.getInstance().toJson(category).toString());
            intent.putExtra("oper_type", operType);
            intent.putExtra("deviceConfigType", deviceConfigType);
            startActivity(intent);

        } else if (category.getType().startsWith("200")) {
            Intent intent = IntentFactory.createIntent("app_scan_code");
            intent.putExtra("oper_type", operType);
            intent.putExtra("deviceConfigType", deviceConfigType);
            startActivity(intent);
            finish();

        } else if (category.getType().startsWith("002")) {
            Intent intent = IntentFactory.createIntent("app_scan_code");
            intent.putExtra("oper_type", operType);
            intent.putExtra("deviceConfigType", deviceConfigType);
            intent.putExtra("deviceModel", category.getModelId());
            startActivity(intent);
            finish();

        } else {
            // 设备引导界面
            Intent intent = IntentFactory.createIntent("app_add_guide");
            intent.putExtra("deviceModel", category.getModelId());
            intent.putExtra(EXTRA_DEVICE_MODEL_NAME, category.getName());
            intent.putExtra("oper_type", operType);
            intent.putExtra("deviceConfigType", deviceConfigType);
            intent.putExtra("deviceConfigFrom", 1);
            startActivity(intent);
        }
    }

    /**
     * Adds 30 dp under every grid item, converted on each call with the density of
     * AppContext.currentActivity.
     */
    private class BottomSpaceDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = UiUtil.dp2px(AppContext.currentActivity, 30);
        }
    }

}
