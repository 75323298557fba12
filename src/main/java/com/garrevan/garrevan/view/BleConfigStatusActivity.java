/*
 * Runs one Bluetooth Wi-Fi provisioning session for a device and shows its progress as three step
 * icons, with a failure panel and a retry button. processLogic reads the Wi-Fi credentials, models
 * and operation type from the launching Intent and creates the BleNetConfig with configListener.
 * It then goes through permission, location-service and Bluetooth checks before startConfigFlow
 * starts the SDK and a one-second timeout ticker. SDK callbacks are moved to the UI thread, where
 * handleConfigMessage advances connectStep, handleThirdModel and sendModelInfo answer the device's
 * model request, and handleDeviceInfo ends the session by binding, reporting or resetting
 * according to operType. Server replies arrive as numbered messages in handleMsg and lead back
 * into sendModelInfo, showConfigFailure or finish, with configRunning, elapsedSeconds,
 * connectStep, useFixedModel and resetPending as the state these paths share.
 */
package com.garrevan.garrevan.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.gyf.barlibrary.ImmersionBar;
import com.ralvitra.bleconfig.BleConfigManager;
import com.ralvitra.bleconfig.BleNetConfig;
import com.ralvitra.bleconfig.ConfigListener;
import com.ralvitra.bleconfig.DeviceModelInfo;
import com.ralvitra.bleconfig.DeviceSearchRspInfo;
import com.ralvitra.bleconfig.FoundDevice;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.LocationHelper;
import com.garrevan.base.core.BaseDialog;
import com.garrevan.base.core.MessageCenter;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.AppData;
import com.garrevan.base.util.DialogUtil;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.bean.DeviceConfigType;
import com.garrevan.garrevan.adapter.DeviceApi;
import com.garrevan.garrevan.adapter.IntentFactory;
import com.garrevan.garrevan.helper.ModelChecker;
import com.garrevan.garrevan.service.DeviceManager;
import com.zcyun.ralvitra.RalvitraSDK;
import com.zcyun.ralvitra.bean.export.DeviceModelMapInfo;

import org.json.JSONObject;

public class BleConfigStatusActivity extends BaseActivity implements
		View.OnClickListener {
	protected static String TAG = BleConfigStatusActivity.class
			.getSimpleName();

	/**
	 * 120000 ms divided by 1000 gives a limit of 120 ticks of timeoutChecker, so a failure shows
	 * about 120 s after startConfigFlow's first post.
	 */
	private final static int CONFIG_TIMEOUT_MS = 120000;  // 配置超时时间（毫秒）

	/**
	 * Set true by startConfigFlow and false by showConfigFailure and stopConfigAndFinish;
	 * timeoutChecker stops re-posting itself once it is false, and the 2003 and 2005 handlers act
	 * only while it is true.
	 */
	private boolean configRunning = false;    // 配置进行中标记
	/**
	 * Reset to 0 only in showConfigFailure and handleDeviceInfo, not in startConfigFlow, so a
	 * retry starts counting from zero because the failure before it cleared the count.
	 */
	private int elapsedSeconds = 0;           // 超时检查已等待的累计计时（秒）
	private TextView titleView;

	protected BleNetConfig bleNetConfig;
	protected String deviceModel;

	/**
	 * Second model that handleDeviceInfo accepts besides expectedModel; null turns this
	 * alternative off.
	 */
	protected String oldDeviceModel;

	/**
	 * When non-null, startBleConfig uses the SDK overload that takes this address.
	 */
	private String bleDeviceMac;
	protected String wifiSsid;
	protected String wifiPassword;
	/**
	 * Read from the Intent only for operType 5 or 6; in the operType 4 flow it is filled from the
	 * found device just before binding, which is what arms the 2003 and 2005 handlers.
	 */
	private String deviceId;

	private View topBar;
	private View backButton;
	private ImageView circleOneImage;
	private ImageView circleThreeImage;
	private TextView deviceConnNetworkText;
	private ImageView connDeviceImage;
	private ImageView sendInfoImage;
	private ImageView deviceConnNetworkImage;
	private TextView seeFailReasonText;
	private View retryButton;
	private TextView connTipText;
	private View errReasonLayout;
	private View seeReasonButton;
	private View configingLayout;

	private View connectingView;
	private View errorStatusView;

	private Animation circleRotateAnimation;

	/**
	 * Last step reached, from STEP_INIT to STEP_FOUND; showConfigFailure uses it to choose which
	 * icon gets the failure mark.
	 */
	private int connectStep;
	private final int STEP_INIT = 0;
	private final int STEP_DEVICE_CONN = 1;
	private final int STEP_SERVER_CONN = 2;
	private final int STEP_FOUND = 3;

	private Animation connDeviceAnimation;
	private Animation sendInfoAnimation;
	private Animation deviceConnAnimation;

	/**
	 * Set when the user confirms the reset in the bind-limit dialog; the next failure without a
	 * JSON error then reports a failed reset and closes the loading dialog instead of showing the
	 * generic add-failure toast.
	 */
	private boolean resetPending = false;

	protected String deviceAddType;

	protected LocationHelper locationHelper;
	
	public static final int REQUEST_CODE_LOCATION = 101;

	private AnimatorSet scaleAnimatorSet = new AnimatorSet();

	/**
	 * Model the found device must match in handleDeviceInfo; sendModelInfo overwrites it with the
	 * model it sends to the device.
	 */
	protected String expectedModel;

	/**
	 * Kept so that the bind-limit dialog in showConfigFailure can reset this device with its key
	 * and timestamp.
	 */
	private DeviceSearchRspInfo foundDeviceInfo;
	/**
	 * True while a queryConfigType request started by handleThirdModel or handleErrorMessage is
	 * outstanding; messages 2123 and 2124 are ignored unless it is set, and both clear it so only
	 * the first reply is used.
	 */
	private boolean useFixedModel = false;
	/**
	 * Intent extra oper_type, default 4; it selects binding (4), the branch with the Wi-Fi update
	 * toasts (5) or the device reset branch (6) in handleDeviceInfo and showConfigFailure.
	 */
	private int operType;
	private int deviceConfigFrom;
	
	private int deviceConfigType;

	/**
	 * Stores the phone's coordinates in AppData for bindDevice to send. Only network-located fixes
	 * are used, and a Double.MIN_VALUE in either axis is logged as an error instead of stored; the
	 * helper is stopped after the first network fix either way.
	 */
	private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (null != location
					&& location.getLocType() == BDLocation.TypeNetWorkLocation) {
				if (location.getLocType() == BDLocation.TypeNetWorkLocation) {// 网络定位结果
					if (location.getLatitude() != Double.MIN_VALUE
							&& location.getLongitude() != Double.MIN_VALUE) {
						AppData.longitude = String.valueOf(location
								.getLongitude());
						AppData.latitude = String.valueOf(location
								.getLatitude());
						LogUtil.info(TAG,
								"设备添加时所在位置：lon="
										+ AppData.longitude
										+ " lat="
										+ AppData.latitude);
					} else {
						LogUtil.info(TAG,
								"设备添加时所在位置:error");
					}
					locationHelper.stop();
				}
			}
		}
	};

	/**
	 * Light status-bar font; the keyboard flags keep the layout from resizing and keep the soft
	 * keyboard hidden.
	 */
	@Override
	protected void initImmersionBar() {
		mImmersionBar = ImmersionBar.with(this);
		mImmersionBar.statusBarDarkFont(false)
				.keyboardEnable(true, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN).init();
	}

	/**
	 * Every callback that touches views or activity state is posted with runOnUiThread, so the
	 * handlers below run only on the main thread; onFindDevice only logs.
	 */
	private ConfigListener configListener = new ConfigListener() {

		@Override
		public void onFindDevice(FoundDevice device) {
			LogUtil.debug(TAG,
					"onFindDevice : "
							+ device.getDeviceName());
		}

		@Override
		public void onConfig(final BleNetConfig.ConfigMessage message) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					handleConfigMessage(message);
				}
			});
		}

		@Override
		public void onReceiveThirdModel(final String thirdModelId, final String pin) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					handleThirdModel(thirdModelId, pin);
				}
			});
		}

		// Answers the device's request for model data. An empty id falls back to a fixed
		// config-type query for "yhsqgg" (which queries "hdkkyq") or "iyiilc" and fails for any
		// other model. A non-empty id is resolved from AppData.modelMapCache when cached,
		// otherwise queried from the server with the pin.
		private void handleThirdModel(String thirdModelId, String pin) {
            if (TextUtils.isEmpty(thirdModelId)) {
				if ("yhsqgg".equals(deviceModel)) {
					useFixedModel = true;
					expectedModel = "hdkkyq";
					DeviceApi.queryConfigType("hdkkyq");
				} else if ("iyiilc".equals(deviceModel)) {
					useFixedModel = true;
					expectedModel = "iyiilc";
					DeviceApi.queryConfigType("iyiilc");
				} else {
					showConfigFailure(null);
				}
            } else {
                DeviceModelMapInfo mapInfo = AppData.modelMapCache
                        .get(thirdModelId);
                if (mapInfo != null) {
                    LogUtil.debug(TAG,
                            "使用缓存中的model map : " + mapInfo.getThirdModel());
                    sendModelInfo(mapInfo);
                } else {
                    DeviceApi
                            .queryModelMap(thirdModelId,
                                    pin);
				}
			}
		}

		@Override
		public void onReceiveDeviceInfo(final DeviceSearchRspInfo info) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					handleDeviceInfo(info);
				}
			});
		}
	};

	/**
	 * Posted with a 10 s delay by message 2003 when the device is not online yet.
	 */
	private Runnable stopConfigRunnable = new Runnable() {
		@Override
		public void run() {
			stopConfigAndFinish();
		}
	};

	private Handler uiHandler = new Handler();

	/**
	 * Ticks once per second while configRunning. It re-posts itself before checking the limit, so
	 * after showConfigFailure one more tick runs, sees configRunning false and stops. Example:
	 * first tick at t=1 s, and the 120th tick at about t=120 s reaches 120 >= 120000/1000 and
	 * fails the session.
	 */
	private Runnable timeoutChecker = new Runnable() {
		@Override
		public void run() {
			try {
				if(!configRunning){
					return;
				}
				elapsedSeconds++;
				uiHandler.postDelayed(this, 1000L);  // 延迟1000ms再执行
				if (elapsedSeconds >= CONFIG_TIMEOUT_MS / 1000) {
					showConfigFailure(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Failure codes all go through showConfigFailure so the SDK, ticker and UI stop together;
	 * model-data codes all end in sendModelInfo.
	 */
	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		case 3015:
			showConfigFailure(msg.obj);
			break;
		case 3018:
			showConfigFailure(null);
			finish();
			break;

		case 2096:
			handleErrorMessage((String) msg.obj);
			break;
		case 2095:
			sendModelInfo((DeviceModelMapInfo) msg.obj);
			break;
		// A config-type reply is turned into a DeviceModelMapInfo with model id and pin, so it
		// passes the same match check as a cached or queried mapping; a null reply fails the
		// session.
		case 2100: {
			DeviceConfigType configType = (DeviceConfigType) msg.obj;
			if (configType != null) {
				DeviceModelMapInfo typeMapInfo = new DeviceModelMapInfo();
				typeMapInfo.setModel(configType.getModelId());
				typeMapInfo.setModelPin(configType.getModelPin());
				sendModelInfo(typeMapInfo);
			} else {
				showConfigFailure(null);
			}
			break;
		}
		case 2101:
			showConfigFailure(null);
			break;
		case 2124:
			if (useFixedModel) {
				useFixedModel = false;
				showConfigFailure(null);
			}
			break;
		// Same conversion as 2100, but only honoured while a fixed-model query is pending.
		case 2123:
			if (useFixedModel) {
				useFixedModel = false;
				DeviceConfigType dct = (DeviceConfigType) msg.obj;
				if (dct != null) {
					DeviceModelMapInfo mapInfo = new DeviceModelMapInfo();
					mapInfo.setModel(dct.getModelId());
					mapInfo.setModelPin(dct.getModelPin());
					sendModelInfo(mapInfo);
				} else {
					showConfigFailure(null);
				}
			}
			break;
		case 2003:
			// 添加设备时，设备已在线则结束配置
			if (configRunning && deviceId != null && operType == 4) {
				Device device = DeviceManager.getInstance().getDevice(deviceId);
				if (device != null && device.isOnline()) {
					stopConfigAndFinish();
				} else {
					// Device not online yet: the session is stopped and the screen closed 10 s
					// later regardless, unless a 2005 message with the device online finishes it
					// earlier.
					uiHandler.postDelayed(stopConfigRunnable, 10000L);
				}
			}

			break;
		// Unlike 2003, this never schedules the delayed stop; it only finishes when the device is
		// already online.
		case 2005:
			if (configRunning && deviceId != null
					&& operType == 4) {
				Device device = DeviceManager.getInstance().getDevice(deviceId);
				if (device != null && device.isOnline()) {
					stopConfigAndFinish();
				}
			}

			break;
		case 9027:
			finish();
			break;
		case 9028:
			showConfigFailure(null);
			break;
		// For operType 5 or 6, a status message for this deviceId whose officialId is "unbind" or
		// "reset" closes the screen; other messages are ignored.
		case 9017:
			if (msg.obj instanceof String) {
				Msg statusMsg = MsgUtil.parseMsg((String) msg.obj);
				if (statusMsg != null && deviceId != null) {
					if ((operType == 6
							|| operType == 5)) {
						if (deviceId.equals(statusMsg.getDeviceId())) {
							if ("unbind".equals(statusMsg.getOfficialId())
									|| "reset".equals(statusMsg.getOfficialId())) {
								// device been deleted
								LogUtil.info(TAG, "device has been deleted,finish");
								finish();
							}
						}
					}
				}
			}
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_ble_config_status);
	}

	@Override
	protected void findViewById() {
		backButton = findViewById(R.id.back_img);
		titleView = findViewById(R.id.title);
		topBar = findViewById(R.id.top);
		connectingView = findViewById(R.id.img_conn_status_configing);
		errorStatusView = findViewById(R.id.img_conn_status_err);
		circleOneImage = findViewById(R.id.img_config_circle1);
		circleThreeImage = findViewById(R.id.img_config_circle3);
		deviceConnNetworkText = findViewById(R.id.tv_device_conn_network);
		connDeviceImage = findViewById(R.id.img_conn_device);
		sendInfoImage = findViewById(R.id.img_send_info);
		deviceConnNetworkImage = findViewById(R.id.img_device_conn_network);
		seeFailReasonText = findViewById(R.id.tv_see_fail_reason);
		retryButton = findViewById(R.id.retry_btn);
		connTipText = findViewById(R.id.tv_conn_tip);
		errReasonLayout = findViewById(R.id.config_err_reason_layout);
		seeReasonButton = findViewById(R.id.tv_config_err_see_reason);
		configingLayout = findViewById(R.id.configing_status_layout);
	}

	/**
	 * Reads the launch extras, picks the models, creates the SDK and starts the animations before
	 * any permission check; from API 23 onward the permission chain decides when config starts,
	 * below that the Bluetooth state does.
	 */
	@Override
	protected void processLogic() throws Exception {
		ImmersionBar.setTitleBar(this, topBar);
		titleView.setText(R.string.conn_device);
		Intent intent = getIntent();
		wifiSsid = intent.getStringExtra("wifiSSID");
		wifiPassword = intent.getStringExtra("wifiPwd");
		deviceAddType = intent.getStringExtra("deviceAddType");
		// Missing extras default to deviceConfigFrom 1, oper_type 4 and deviceConfigType 3.
		deviceConfigFrom = intent.getIntExtra("deviceConfigFrom", 1);
		oldDeviceModel = intent.getStringExtra("deviceOldModel");
		bleDeviceMac = intent.getStringExtra("bleDeviceMac");

		// With model mapping on, some add types replace the intent's model. Example: deviceAddType
		// "400", deviceConfigFrom 1 and extra deviceModel "abc" give deviceModel "iyiilc",
		// oldDeviceModel "abc" and, below, expectedModel "abc".
		if (AppData.modelMappingEnabled) {
			if ("700".equals(deviceAddType)
					|| ("100".equals(deviceAddType) && deviceConfigFrom == 1)) {
                deviceModel = "yhsqgg";
            }
			else if ("400".equals(deviceAddType)) {
				deviceModel = "iyiilc";

				if (deviceConfigFrom == 1) {
					oldDeviceModel = intent.getStringExtra("deviceModel");
				}
			}
            else {
				deviceModel = intent.getStringExtra("deviceModel");
			}

		} else {
			deviceModel = intent.getStringExtra("deviceModel");
		}

		// With deviceConfigFrom 1 the expected model is always the intent's, even when deviceModel
		// was replaced above; otherwise it follows deviceModel.
		if (deviceConfigFrom == 1) {
			expectedModel = intent.getStringExtra("deviceModel");
		} else {
			expectedModel = deviceModel;
		}
		LogUtil.debug(TAG, "配置来自 ："+deviceConfigFrom+", mac : "+bleDeviceMac+","+deviceModel);
		operType = intent.getIntExtra("oper_type", 4);
		deviceConfigType = intent.getIntExtra("deviceConfigType", 3);
		if (operType == 5
				|| operType == 6) {
			deviceId = intent.getStringExtra("deviceId");
		}


		locationHelper = ((CloudWindowApp) getApplication())
				.locationHelper;

		// Created before any path can reach showConfigFailure, which calls stopConfig on it
		// without a null check.
		bleNetConfig = new BleNetConfig(AppData.appContext,
				configListener);
		bleNetConfig.enableLog(false, true, 7);
		bleNetConfig.setLogPath(AppData.appContext,
				Constant.logDir);


		circleRotateAnimation = AnimationUtils.loadAnimation(this,
				R.anim.rotate_repeat);
		circleRotateAnimation.setDuration(3000);
		LinearInterpolator lin = new LinearInterpolator();
		circleRotateAnimation.setInterpolator(lin);

		// Circle one pulses 1 → 1.2 → 1 on both axes every 3000 ms, repeating until
		// showConfigFailure or onDestroy cancels the set.
		ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(
				circleOneImage, "scaleX", 1f, 1.2f, 1f);
		ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(
				circleOneImage, "scaleY", 1f, 1.2f, 1f);
		scaleXAnimator.setRepeatCount(ValueAnimator.INFINITE);
		scaleXAnimator.setRepeatMode(ValueAnimator.RESTART);
		scaleYAnimator.setRepeatCount(ValueAnimator.INFINITE);
		scaleYAnimator.setRepeatMode(ValueAnimator.RESTART);
		scaleAnimatorSet.setDuration(3000);
		scaleAnimatorSet.playTogether(scaleXAnimator,
				scaleYAnimator);
		scaleAnimatorSet.start();


		circleThreeImage.startAnimation(circleRotateAnimation);
		// Each step icon spins counterclockwise once per 2000 ms until its step completes or
		// fails.
		connDeviceAnimation = AnimationUtils.loadAnimation(this,
				R.anim.counterclockwise_rotate_repeat);
		connDeviceAnimation.setDuration(2000);
		connDeviceAnimation.setInterpolator(lin);
		sendInfoAnimation = AnimationUtils.loadAnimation(this,
				R.anim.counterclockwise_rotate_repeat);
		sendInfoAnimation.setDuration(2000);
		sendInfoAnimation.setInterpolator(lin);
		deviceConnAnimation = AnimationUtils.loadAnimation(this,
				R.anim.counterclockwise_rotate_repeat);
		deviceConnAnimation.setDuration(2000);
		deviceConnAnimation.setInterpolator(lin);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestBlePermission();
		} else {
			if (BleConfigManager.instance().isBleEnable()) {
				// Below API 23 no runtime permission is requested; the start is posted to a later
				// main-loop pass instead of running inside processLogic. With Bluetooth off,
				// openBle is asked and the BLE_ON config message later calls startConfigFlow.
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						startConfigFlow();
					}
				});
			} else {
				BleConfigManager.instance().openBle();
			}
		}

	}

	/**
	 * Clears configRunning first so a pending timeoutChecker tick returns without acting.
	 */
	private void stopConfigAndFinish() {
		configRunning = false;
		bleNetConfig.stopConfig();
		finish();
	}

	/**
	 * Needs the location service, then Bluetooth. Cancelling the dialog finishes the screen; the
	 * settings button comes back through onActivityResult with REQUEST_CODE_LOCATION, which
	 * repeats these checks.
	 */
	private void checkLocationAndStart() {
		if (BleConfigManager.instance().isLocationServiceOpen()) {
			if (BleConfigManager.instance().isBleEnable()) {
				startConfigFlow();
			} else {
				BleConfigManager.instance().openBle();
			}
		} else {
			new AlertDialog.Builder(this)
					.setTitle(R.string.notify_title)
					.setMessage(R.string.need_open_gps_notify)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ToastUtil
									.show(AppData.appContext
											.getApplicationContext(),
											R.string.tip_location_permission_not_allowed);
							finish();
						}
					})
					.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openLocationSettings(RootActivity.context);
				}
			}).setCancelable(false).show();
		}
	}

	/**
	 * Resets the screen to the in-progress state and starts the SDK; reached from the permission
	 * chain, the retry button and the BLE_ON message.
	 */
	private void startConfigFlow() {
		configRunning = true;
		connectingView.setVisibility(View.VISIBLE);
		errorStatusView.setVisibility(View.GONE);
		if(!scaleAnimatorSet.isRunning()) {
			scaleAnimatorSet.start();
		}

		circleThreeImage.startAnimation(circleRotateAnimation);
		// The location listener is registered only in release builds, while start is called in
		// either case.
		if (AppConfig.isReleaseBuild) {
			locationHelper.registerListener(locationListener);
			locationHelper.start();
		}
		locationHelper.start();
		retryButton.setVisibility(View.INVISIBLE);
		// All three icons go back to not started, so showConfigFailure marks the right one for
		// this attempt.
		connectStep = STEP_INIT;
		connDeviceImage.setImageResource(R.drawable.icon_not_start);
		sendInfoImage.setImageResource(R.drawable.icon_not_start);
		deviceConnNetworkImage.setImageResource(R.drawable.icon_not_start);
		connDeviceImage.startAnimation(connDeviceAnimation);
		sendInfoImage.startAnimation(sendInfoAnimation);
		deviceConnNetworkImage.startAnimation(deviceConnAnimation);
		errReasonLayout.setVisibility(View.GONE);
		configingLayout.setVisibility(View.VISIBLE);
		connTipText.setText(R.string.device_config_connecting);
		connTipText.setTextColor(ContextCompat.getColor(this,
				R.color.conn_tip_color_nor));

		startBleConfig();
		// 移除之前的超时检测，并重新开始检测
		uiHandler.removeCallbacks(timeoutChecker);
		uiHandler.postDelayed(timeoutChecker, 1000L);  // 延迟1000ms再执行

	}

	/**
	 * With permission missing, PermissionUtil asks for it and onRequestPermissionsResult continues
	 * the chain; otherwise the location check follows at once.
	 */
	protected void requestBlePermission() {
		if (!BleConfigManager.instance().selfBlePermissionGranted()) {
			PermissionUtil.requestBlePermission(this);
		} else {
			checkLocationAndStart();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PermissionUtil.REQUEST_CODE_LOCATION:
			// Only grantResults[0] is checked. A denial, or an empty array as from an interrupted
			// request, finishes the screen.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				checkLocationAndStart();
			} else {
				ToastUtil
						.show(AppData.appContext.getApplicationContext(),
								R.string.tip_location_permission_not_allowed);
				finish();
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	@Override
	protected void setListener() {
		backButton.setOnClickListener(this);
		retryButton.setOnClickListener(this);
		seeReasonButton.setOnClickListener(this);
	}

	/**
	 * The back arrow stops the SDK before leaving; retry reruns the whole flow; the reason link
	 * opens a web page through the "app_web" intent key.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back_img) {
			if (bleNetConfig != null) {
				bleNetConfig.stopConfig();
			}
			finish();
		} else if (id == R.id.retry_btn) {
			startConfigFlow();
		} else if (id == R.id.tv_config_err_see_reason) {
			Intent intent = IntentFactory
					.createIntent("app_web");
			intent.putExtra("url", getString(R.string.url_config_device_fail_reason));
			intent.putExtra("title", getString(R.string.conn_device));
			startActivity(intent);
		}
	}

	/**
	 * Cancels the timeout and stops the SDK before deciding, so no later tick can fail a session
	 * that has already found its device.
	 */
	private void handleDeviceInfo(DeviceSearchRspInfo info) {
		uiHandler.removeCallbacks(timeoutChecker);
		elapsedSeconds = 0;
		LogUtil.debug(TAG, "handleDeviceInfo 1");

		if (bleNetConfig != null) {
			bleNetConfig.stopConfig();
		}
		deviceConnNetworkImage.clearAnimation();
		deviceConnNetworkImage.setImageResource(R.drawable.icon_finish);
		foundDeviceInfo = info;
		Device device = DeviceManager
				.getInstance().getDevice(info.getDeviceId());

		if (operType == 4) {
			LogUtil.debug(TAG, "handleDeviceInfo 2 :"+expectedModel+","+oldDeviceModel+","+info.getDeviceModel());
			// Accepts the expected model or the old model, ignoring case. A device already held by
			// DeviceManager is reported as bound and the screen closes; otherwise it needs an id
			// and a model ModelChecker supports before binding.
			if (expectedModel.equalsIgnoreCase(info.getDeviceModel())
					|| (oldDeviceModel != null
							&& oldDeviceModel
									.equalsIgnoreCase(info.getDeviceModel()))) {



				if (device != null) {
					ToastUtil.showRes(R.string.tip_user_device_binded);
					MessageCenter.sendMsg(3022, null);
					finish();
				} else {
					connectStep = STEP_FOUND;
					LogUtil.debug(TAG, "handleDeviceInfo 3 : ");

					if (info.getDeviceId() != null
							&& ModelChecker
									.isSupported(info.getDeviceModel())) {
						deviceId = info.getDeviceId();
						bindDevice(info);
					} else {
						LogUtil.debug(TAG, "handleDeviceInfo 4 : ");

						showConfigFailure(null);
					}
				}
			} else {
				handleErrorMessage(getString(R.string.device_model_not_match));
			}
		} else if (operType == 5) {
			MessageCenter
					.sendMsg(3005);
			ToastUtil.showRes(R.string.tip_update_wifi_success);
			MessageCenter.sendMsg(3022, null);
			finish();
		} else if (operType == 6) {
			// Resets only the device whose id opened the screen; a report from any other id fails
			// the session.
			if (deviceId != null && deviceId.equals(info.getDeviceId())) {
				DeviceApi.resetDevice(
						deviceId,
						info.getKey(), String.valueOf(info.getTimestamp()));
			} else {
				LogUtil.info(TAG, "不该走到的地方，finish");
				showConfigFailure(null);
			}
		}
	}

	/**
	 * Both calls pass the literal "MTLINK" first; they differ only in the MAC argument.
	 */
	protected void startBleConfig() {
		if (bleDeviceMac != null) {
			bleNetConfig.startConfig("MTLINK",
					bleDeviceMac, deviceModel, oldDeviceModel, wifiSsid,
					wifiPassword);
		} else {
			bleNetConfig.startConfig("MTLINK",
					deviceModel, oldDeviceModel, wifiSsid,
					wifiPassword);
		}
	}

	/**
	 * Puts the screen into the failed state and stops the SDK. connectStep picks the icon:
	 * STEP_INIT marks connect-device, STEP_DEVICE_CONN marks send-info, STEP_SERVER_CONN marks
	 * device-network and its text, and STEP_FOUND changes no icon. The toast or dialog then
	 * depends on operType and errObject.
	 */
	protected void showConfigFailure(Object errObject) {
		configRunning = false;
		elapsedSeconds = 0;
		bleNetConfig.stopConfig();
		scaleAnimatorSet.cancel();
		circleThreeImage.clearAnimation();
		connectingView.setVisibility(View.GONE);
		errorStatusView.setVisibility(View.VISIBLE);
		if (connectStep == STEP_INIT) {
			connDeviceImage.clearAnimation();
			connDeviceImage.setImageResource(R.drawable.icon_not_finish);
		} else if (connectStep == STEP_DEVICE_CONN) {
			sendInfoImage.clearAnimation();
			sendInfoImage.setImageResource(R.drawable.icon_not_finish);
		} else if (connectStep == STEP_SERVER_CONN) {
			deviceConnNetworkImage.clearAnimation();
			deviceConnNetworkImage.setImageResource(R.drawable.icon_not_finish);
			deviceConnNetworkText.setText(R.string.device_con_net_timeout);
		}
		retryButton.setVisibility(View.VISIBLE);
		errReasonLayout.setVisibility(View.VISIBLE);
		configingLayout.setVisibility(View.GONE);
		connTipText.setText(R.string.config_err_phone_net_err);
		connTipText.setTextColor(ContextCompat.getColor(this,
				R.color.theme_color_blue));

		if (operType == 5) {
			ToastUtil.showRes(R.string.tip_update_wifi_fail);
		} else if (operType == 6) {
			ToastUtil.showRes(R.string.tip_reset_device_fail);
		} else {
			if (errObject instanceof JSONObject) {
				int bindLimit = 0;
				JSONObject errJsonObject = (JSONObject) errObject;
				// Code 20069 with a found device offers a reset; optInt yields -1 when code is
				// missing, so such errors get the generic toast.
				if (20069 == errJsonObject
						.optInt("code", -1) && foundDeviceInfo != null) {
					// 账号下的机器数量达到上限，需要重置配网处理
					final BaseDialog dialog = DialogUtil.createDialog(
							this, DialogUtil.TYPE_TIP);
					dialog.setTitle(getString(R.string.notify_reset_wifi_change_title));


					// bindLimit arrives as a string; if it is missing or not a number it stays 0
					// and the message shows 0.
					try {
						bindLimit = Integer.valueOf(errJsonObject
								.optString("bindLimit"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					dialog.setMessage(getString(R.string.tip_add_max_count,
							bindLimit));
					((BaseDialog.TipDialog) dialog).hideCancelButton();
					dialog.setCancelable(false);
					dialog.setPositiveButton(getString(R.string.reset),
							new BaseDialog.OnConfirmListener() {

								@Override
								public void onConfirm() {
									// The reset is sent only with a network and a connected
									// message server; otherwise the dialog stays open so the user
									// can press again.
									if (NetworkUtil.isAvailable(BleConfigStatusActivity.this)) {
										if (RalvitraSDK.getMessageManager()
												.isServerConnected()) {
											resetPending = true;
											DeviceApi.resetDevice(
													foundDeviceInfo.getDeviceId(),
													foundDeviceInfo.getKey(),
													String.valueOf(foundDeviceInfo.getTimestamp()));
											showDialog(getString(R.string.reset_loading), 60, false);
											dialog.dismiss();
										} else {
											ToastUtil.showRes(R.string.reset_fail);
										}

									} else {
										ToastUtil.showRes(R.string.tip_network_unavailable);
									}
								}
							});
					dialog.show();

				} else {
					ToastUtil.showRes(R.string.tip_add_device_fail);
				}
			} else if (resetPending) {
				ToastUtil.showRes(R.string.reset_fail);
				resetPending = false;
				closeDialog();
			} else {
				if (errObject instanceof String && !TextUtils.isEmpty((String) errObject)) {
					ToastUtil
							.showText((String) errObject);
				} else {
					ToastUtil.showRes(R.string.tip_add_device_fail);
				}
			}
		}
	}

	/**
	 * Maps SDK progress onto the step icons. CONN_DEVICE_SUCCESS and DEVICE_CONN_SERVER_SUCCESS
	 * advance connectStep, while CONFIG_SUCCESS only marks the send-info icon; BLE_ON restarts the
	 * whole flow, and CONFIG_FAIL and BLE_OFF fail it.
	 */
	private void handleConfigMessage(BleNetConfig.ConfigMessage message) {

		if (message == BleNetConfig.ConfigMessage.CONFIG_SUCCESS) {// 配网成功
			sendInfoImage.clearAnimation();
			sendInfoImage.setImageResource(R.drawable.icon_finish);

		} else if (message == BleNetConfig.ConfigMessage.CONFIG_FAIL) {// 配网失败
			showConfigFailure(null);
		} else if (message == BleNetConfig.ConfigMessage.CONN_DEVICE_SUCCESS) {// 手机连接设备成功
			connectStep = STEP_DEVICE_CONN;
			connDeviceImage.clearAnimation();
			connDeviceImage.setImageResource(R.drawable.icon_finish);
		} else if (message == BleNetConfig.ConfigMessage.DEVICE_CONN_SERVER_SUCCESS) {// 设备连接服务器成功
			connectStep = STEP_SERVER_CONN;
		} else if (message == BleNetConfig.ConfigMessage.BLE_ON) {
			startConfigFlow();
		} else if (message == BleNetConfig.ConfigMessage.BLE_OFF) {
			showConfigFailure(null);
		} else if (message == BleNetConfig.ConfigMessage.DEVICE_MODEL_ERROR) {
			handleErrorMessage(getString(R.string.device_model_not_match));
		}
	}

	/**
	 * For deviceModel "iyiilc" a mismatch is not shown; the fixed config type is queried instead,
	 * handled by 2123 or 2124 while useFixedModel is set. Other models show the text and stop the
	 * SDK without switching to the failure panel.
	 */
	private void handleErrorMessage(String msg) {
		if ("iyiilc".equals(deviceModel)) {
			useFixedModel = true;
			expectedModel = "iyiilc";
			DeviceApi.queryConfigType("iyiilc");
		} else {
			ToastUtil
					.showText(msg);
			if (bleNetConfig != null) {
				bleNetConfig.stopConfig();
			}
		}
	}

	/**
	 * Sends whatever coordinates AppData holds at this point, which the location listener may or
	 * may not have filled.
	 */
	protected void bindDevice(DeviceSearchRspInfo info) {
		DeviceApi
				.addDevice(
						info.getDeviceId(), info.getDeviceModel(),
						info.getKey(), String.valueOf(info.getTimestamp()),
						null, AppData.latitude, AppData.longitude);
	}

	/**
	 * Null mappings are ignored. With deviceConfigFrom 1 the mapped model must equal expectedModel
	 * ignoring case, else handleErrorMessage runs: expected "abc" with mapped "ABC" passes, "abd"
	 * fails. On success expectedModel takes the mapped spelling, which handleDeviceInfo later
	 * compares against.
	 */
	private void sendModelInfo(DeviceModelMapInfo model) {
		if (model != null) {
			if (deviceConfigFrom == 1) {
				if (expectedModel == null
						|| !expectedModel.equalsIgnoreCase(model
								.getModel())) {
					handleErrorMessage(getString(R.string.device_model_not_match));
					return;
				}
			}
			expectedModel = model.getModel();
			DeviceModelInfo info = new DeviceModelInfo();
			info.setDeviceModel(expectedModel);
			info.setDevicePin(model.getModelPin());//获取modelPin
			bleNetConfig.sendDeviceModelInfo(info);
		}
	}

	@Override
	public void onBackPressed() {
		if (bleNetConfig != null) {
			bleNetConfig.stopConfig();
		}
		super.onBackPressed();
	}

	/**
	 * Stops the ticker, location updates, SDK and every animation so nothing keeps running against
	 * a destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHandler.removeCallbacks(timeoutChecker);
		if (locationHelper != null) {
			locationHelper.unregisterListener(locationListener);
			locationHelper.stop();
		}
		if (bleNetConfig != null) {
			bleNetConfig.stopConfig();
		}
		connDeviceImage.clearAnimation();
		sendInfoImage.clearAnimation();
		deviceConnNetworkImage.clearAnimation();
		connDeviceAnimation.cancel();
		sendInfoAnimation.cancel();
		deviceConnAnimation.cancel();
		scaleAnimatorSet.cancel();
	}

	/**
	 * Return from the location settings screen; only a now-enabled location service continues the
	 * chain, otherwise the screen finishes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_LOCATION) {
			if (BleConfigManager.instance().isLocationServiceOpen()) {
				if (BleConfigManager.instance().isBleEnable()) {
					startConfigFlow();
				} else {
					BleConfigManager.instance().openBle();
				}
			} else {
				ToastUtil
						.show(AppData.appContext.getApplicationContext(),
								R.string.tip_location_permission_not_allowed);
				finish();
			}
		}
	}

	/**
	 * The context is cast to Activity so the result comes back to onActivityResult with
	 * REQUEST_CODE_LOCATION.
	 */
	private void openLocationSettings(Context context) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		((Activity) context).startActivityForResult(intent, REQUEST_CODE_LOCATION);
	}

}
