/*
 * Runs the main landscape screen of a remote camera. It opens a Wi-Fi picker dialog, joins the
 * device network through WifiConnector, and then shows either the MJPEG stream (MjpegLinker and
 * IMjpegOperation) or, once WifiStateReceiver sees a matching access point, a direct stream
 * through ICameraOperation. The isDirectConnect flag chooses between these two paths for photo,
 * video and playback taps. Button listeners turn presses into numbered commands on the shared
 * NavigationSocket, and the device's replies come back to uiHandler, which moves the layout among
 * preview, menu and playback using playStatus and several once-only flags. Connection progress
 * reaches wifiHandler the same way, and the stored language choice is reapplied to menus, labels
 * and dialogs on each resume.
 */
package com.tallator.activity;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.core.BqlRtStream;
import com.tallator.adapter.ListBtnAdapter;
import com.tallator.adapter.WifiListAdapter;
import com.tallator.config.CameraConfig;
import com.tallator.config.SoundPlayer;
import com.calvavik.mjpeg.api.HandlerParams;
import com.calvavik.mjpeg.api.IMjpegOperation;
import com.calvavik.mjpeg.api.LinkCallBack;
import com.calvavik.mjpeg.api.MjpegLinker;
import com.calvavik.mjpeg.tools.Generic;
import com.calvavik.mjpeg.view.MjpegView;
import com.calvavik.nvdemo.R;
import com.calvavik.wificonnect.WifiConnector;
import com.zennora.icamera.DeleteCompleteDialog;
import com.zennora.icamera.DeleteConfirmDialog;
import com.zennora.icamera.DeleteFailDialog;
import com.zennora.icamera.DeletingFileDialog;
import com.zennora.icamera.FogModeDialog;
import com.zennora.icamera.FormatCompleteDialog;
import com.zennora.icamera.FormatFailDialog;
import com.zennora.icamera.FormattingDialog;
import com.zennora.icamera.FullscreenDialog;
import com.zennora.icamera.GlareShieldDialog;
import com.zennora.icamera.ICameraOperation;
import com.zennora.icamera.NavigationSocket;
import com.zennora.icamera.RoadWarningDialog;
import com.zennora.icamera.SettingsDialog;
import com.zennora.icamera.SurfaceView;
import com.zennora.icamera.TfDialog;
import com.zennora.icamera.VersionDialog;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kankan.wheel.widget.ArrayWheelAdapter;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

import org.android.panel.Panel;

/**
 * All state lives in fields shared by the listeners, the two handlers and the receivers. Every one
 * of them runs on the main thread except the screen-off polling thread and the Timer task, which
 * only posts to uiHandler.
 */
public class MainActivity extends Activity {

	/**
	 * Static, so the value is read by every instance of this screen. When it is true, initViews
	 * shows the remote menu layout and hides the bottom bar.
	 */
	public static boolean isRemoteMode = false;
	private RelativeLayout switchLayout, playbackLayout, narLayout, widLayout,
			menuLayout, returnLayout, preLayout, playPauseLayout, nextLayout,
			photoLayout, videoLayout, localPlaybackLayout,languageLayout;

	/**
	 * Current layout mode. It is set by the live (1135), menu (1145), playback (1155) and pause
	 * (1165) replies and by resetUiState. A tap on the stream reads it to decide which bars to
	 * toggle.
	 */
	private PlayStatus playStatus = PlayStatus.STATUS_PREIVEW;
	/**
	 * Set by the version and traffic-warning taps just before their command is sent. The 1174 and
	 * 1184 replies act only while it is set and then clear it, so a reply nobody asked for opens
	 * no dialog.
	 */
	private boolean isWaitingResponse = false;
	/**
	 * Toggled by taps on the stream while in preview; it records whether the top and bottom bars
	 * are currently shown.
	 */
	private boolean isPreviewBtnShown = true;
	/**
	 * The same toggle as isPreviewBtnShown, used for the pause bar while in playback.
	 */
	private boolean isPlaybackBarShown = true;

	private LinearLayout topMenuBar, topRemoteMenuBar, topLocalMenuBar,
			bottomPauseMenuBar,
			bottomPlayMenuBar,
			bottomPlayMenuBar1,
			bottomPlayMenuBar2,
			bottomMenuBar,remoteMenuLayout,
			centerLoadingLayout;
	private WifiListAdapter wifiListAdapter;
	private ImageView logoImage, takePhotoButton, takeVideoButton,
			playbackButton, loadingIcon;
	private boolean isBarVisible = true;
	private boolean isPending = false;
	private TextView recordTimeText, recordingText, narText, widText,
			playbackText, deleteFileText, tfFormatText, fogModeText,
			trafficWarningText, glareShieldText, versionNewsText,
			exitMenuText, remoteMenuExitText;
	private ImageView recordImage, playbackImage, narImage, widImage,
			throughFogImage, nightImage, daytimeImage, recordSwitchImage,
			glareImage, laneDepartureImage, peopleWarningImage,
			roadWarningImage, tfCardImage, pauseMenuImage, pauseReturnImage,
			preButtonImage, playPauseImage, nextButtonImage, menuBackImage;

	/**
	 * Listens for screen on/off and clock changes. It is registered in onCreate and unregistered
	 * separately in onDestroy.
	 */
	BroadcastReceiver screenReceiver;

	/**
	 * A single Timer thread for the life of the activity, cancelled in onDestroy. recordTimerTask
	 * holds the current tick so the next recording can cancel it before scheduling a new one.
	 */
	private Timer timer;
	private RecordTimerTask recordTimerTask;

	private FullscreenDialog fullscreenDialog;
	private VersionDialog versionDialog;
	private RoadWarningDialog trafficWarningDialog;
	private DeletingFileDialog deleteFileDialog;
	private DeleteCompleteDialog deleteCompleteDialog;
	private FormattingDialog formattingDialog;
	private FormatCompleteDialog formatCompleteDialog;
	private GlareShieldDialog glareShieldDialog;
	private FogModeDialog fogModeDialog;
	private TfDialog formatTfDialog;
	private DeleteConfirmDialog deleteConfirmDialog;
	private FormatFailDialog formatFailDialog;
	private DeleteFailDialog deleteFailDialog;
	private SettingsDialog settingsDialog;
	private SurfaceView previewSurface;
	/**
	 * Direct-connection path: stream, photo and recording once isDirectConnect is true.
	 */
	private ICameraOperation cameraOperation;
	/**
	 * Stream path used while isDirectConnect is false. Its photo and record calls require
	 * Generic.isConnect.
	 */
	private IMjpegOperation mjpegOperation;
	/**
	 * Command channel owned by the Application. Its replies are delivered to uiHandler through
	 * setHandler in onCreate.
	 */
	private NavigationSocket cameraCommander;
	private SoundPlayer soundPlayer;
	private WifiConnector wifiConnector;
	private MjpegLinker mjpegLinker;
	private MjpegView mjpegView = null;
	private Button rescanButton;
	private TextView dialogTitleText;
	private ListView wifiListView;
	private Dialog wifiDialog;
	private String selectedSsid;
	private String ipAddress = "";
	private String extraInfo = "";
	private int previousStatus = -1;
	private boolean isEnglish = false;
	/**
	 * Counts wifi-list messages (2065) since the last direct-connect fallback. The rescan button
	 * decrements it, so manual rescans do not push toward the fallback.
	 */
	int connectionAttempts;
	WifiStateReceiver wifiStateReceiver;
	private int recordSeconds;
	/**
	 * Static and written by screenReceiver on the main thread. The screen-off polling thread reads
	 * it as its loop condition.
	 */
	private static boolean isScreenOn = false;
	private long screenOffTime;
	private long lastCheckTime;
	private CameraConfig cameraConfig;
	/**
	 * Cleared when a format or delete starts and set when it completes. The 10 s fallback
	 * runnables close the progress dialog only while it is still false.
	 */
	private boolean isCommandDone = false;
	/**
	 * Set by the playback reply and cleared by the pause reply or by releasing pre/next. It makes
	 * pre/next show fast-backward/forward icons.
	 */
	private boolean isFastForwarding = false;
	/**
	 * Set by the pause reply and cleared by the playback reply. It makes pre/next show their
	 * paused-state icons.
	 */
	private boolean isPausePreMode = false;

	/**
	 * Once-only guards for the live, pause, playback and menu replies. Each reply applies its
	 * layout only while its flag is false and then sets it. The user actions that request a mode
	 * clear the matching flag first.
	 */
	private boolean isLiveView = false;
	private boolean isPaused = false;
	private boolean isPlaybackStarted = false;
	private boolean isMenuShown = false;

	/**
	 * Guards message 88888 so the spinner is started once. The live, menu and pause replies clear
	 * it again.
	 */
	private boolean isLoadingShown = false;
	private boolean isReady = true;
	private boolean isRecordSuccess = false;

	/**
	 * Wall-clock second of the last counted tick. updateRecordTime uses it to advance the REC
	 * counter at most once per distinct second.
	 */
	private int recordSecondTracker;

	/**
	 * Mirrors the device recording state: 1 after reply 107, 0 after reply 108. The record-switch
	 * touch picks its pressed icon from it.
	 */
	private int recordState = 0;
	/**
	 * True once a 107 reply has triggered requestDeviceSettings. It is cleared only by
	 * resetSettingsRequestedTask.
	 */
	private boolean isSettingsRequested = false;
	private boolean isInMenu = false;
	/**
	 * Pixel size from the display metrics, stored in preferences in onCreate. All bar and panel
	 * geometry in initViews and refreshLanguage scales from these.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Labels of the effect wheel. The wheel sends each index + 1 as the setting value, and index 7
	 * uses its own type instead.
	 */
	private String[] effectNames = {"信息", "防抖", "正常", "夜视", "透雾", "智能", "路况预警", "炫光"};
	private WheelView wheelView;
	private Panel sidePanel;
	/**
	 * Set to true only by WifiStateReceiver, when the joined network passes its SSID and BSSID
	 * checks. From then on, photo, video, playback and onResume take the cameraOperation path.
	 */
	private boolean isDirectConnect = false;
	private ListView menuListView;
	private ListBtnAdapter menuAdapter;
	private ImageView languageImage;
	/**
	 * Replaced by a fresh list each time one of the two menu builders runs. The adapter is given
	 * that same list.
	 */
	private List<String> menuItems;
	// 标记面板是否由语言按钮打开（用于在打开后立即收起）
	private boolean isPanelOpening = false;
	/**
	 * Blocks the language button for 500 ms after a tap and is cancelled in onDestroy.
	 * recordCountDown is the auto-stop timer for local recordings.
	 */
	private CountDownTimer languageCountDown;
	private CountDownTimer recordCountDown;
	/**
	 * Layout of the side panel, shared by initViews and refreshLanguage. Only its width changes
	 * with the language: 22% of the screen for Chinese and 28% otherwise.
	 */
	private LayoutParams menuLayoutParams;
	private long recordDurationMs;

	/**
	 * Free external storage in MB minus reservedSpaceMb, computed on each video tap. A value of 10
	 * or less means no room to record.
	 */
	private long availableSpaceMb;
	// 录像时需要保留的剩余空间（MB）
	private long reservedSpaceMb = 300L;

	/**
	 * Passed to mjpegLinker in onCreate. Its success and failure callbacks drive the global
	 * Generic.isConnect flag.
	 */
	private LinkCallBack linkCallBack = new LinkCallBack() {
		@Override
		public void onSuccess() {
			// Reopens the command socket and raises the connect flag. Photo and video taps on the
			// stream path check that flag before acting.
			cameraCommander.reconnect();
			Generic.isConnect = true;
		}

		@Override
		public void onFailure() {
			// On a failed link the logo comes back, the flag drops, and the connector starts
			// searching again.
			logoImage.setVisibility(View.VISIBLE);
			Generic.isConnect = false;
			wifiConnector.start();
		}
	};

	/**
	 * Receives connection progress codes from wifiConnector and link errors from mjpegLinker,
	 * which was given code 128 in onCreate. Most codes only change the dialog title; a few restart
	 * the connector or switch it to direct connection.
	 */
	private Handler wifiHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			switch (message.what) {
			case 128:
				Log.e("WifiConnect", "exception!! try to reset connect! ");
				// Any recording on the stream path is stopped before the stream is released.
				// Clearing Generic.isConnect makes the next photo or video tap show the
				// not-connected toast.
				if (isRecording) {
					stopRecording();
					isRecording = false;
				}
				BqlRtStream.release();
				wifiConnector.resetConnect();
				resetUiState();
				Generic.isConnect = false;
				Toast.makeText(MainActivity.this,
						R.string.equipment_disconnect_again_connecting,
						Toast.LENGTH_LONG).show();
				break;
			case 2049:
			case 2057:
				showStatusText(R.string.searching_wifi);
				rescanButton.setVisibility(View.GONE);
				break;
			case 2052:
				showStatusText(R.string.open_wifi_failure);
				// When opening Wi-Fi fails, the connector is started again.
				wifiConnector.start();
				break;
			case 2054:
				showStatusText(R.string.connecting_wifi);
				if (rescanButton != null) {
					rescanButton.setVisibility(View.GONE);
				}
				break;
			case 2056:
				showStatusText(R.string.password_error);
				break;
			case 2065:
				Log.i("WifiConnect", "SCAN_WIFI:showWifiList connectionTime:" + connectionAttempts);
				showWifiList();
				// Post-increment: the check sees 0, 1, 2 and then 3, so the fourth list message in
				// a row passes it. That triggers a direct connection and resets the count to 0.
				if (connectionAttempts++ > 2) {
					Log.i("WifiConnect", "去直接连接");
					wifiConnector.directConnectWifi(true);
					wifiConnector.start();
					connectionAttempts = 0;
				}
				break;
			case 2066:
				showStatusText(R.string.connect_success_wait_init_setting);
				if (rescanButton != null) {
					rescanButton.setVisibility(View.GONE);
				}
				break;
			case 2068:
				showStatusText(R.string.init_setting);
				break;
			case 2070:
				showStatusText(R.string.open_ap_wifi_failure);
				// A failed access-point connection falls back to direct connection and restarts
				// the connector.
				wifiConnector.directConnectWifi(true);
				wifiConnector.start();
				break;
			case 2072:
				showStatusText(R.string.init_finish_wait_connection);
				break;
			case 2128:
				showStatusText(R.string.connecting_success);
				// Clears every queued message and callback of wifiHandler, so progress messages
				// already in the queue cannot rewrite the title after success. The dialog is then
				// closed.
				wifiHandler.removeCallbacksAndMessages(null);
				if (wifiDialog != null && wifiDialog.isShowing()) {
					wifiDialog.dismiss();
				}
				break;
			case 2129:
				Log.e("WifiConnector", "APP connect failed too many times.");
				// Too many failed attempts take the same direct-connection fallback as 2070.
				wifiConnector.directConnectWifi(true);
				wifiConnector.start();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Highlights the photo button on press and acts on release. Returning true consumes the whole
	 * gesture, so ACTION_UP reaches this listener.
	 */
	private OnTouchListener photoTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				photoLayout.setBackgroundColor(0x7f186696);
				takePhotoButton
						.setImageResource(R.drawable.main_takephoto_pressed);
				break;
			case MotionEvent.ACTION_UP:
				photoLayout.setBackgroundColor(Color.TRANSPARENT);
				takePhotoButton
						.setImageResource(R.drawable.main_takephoto_normal);
				if (isDirectConnect) {
					// The signalLost flag decides between the refusal toast and the photo with
					// its shutter sound.
					if (Applications.signalLost) {
						Toast.makeText(MainActivity.this,
								R.string.no_photo_connect_equipment,
								Toast.LENGTH_SHORT).show();
						Log.e("MainActivity",
								"111==Applications.isConnectWifi="
										+ Applications.signalLost);
					} else {
						cameraOperation.takePhoto();
						soundPlayer.play();
						Log.e("MainActivity",
								"222===Applications.isConnectWifi="
										+ Applications.signalLost);
					}
				} else {
					if (!Generic.isConnect) {
						Toast.makeText(MainActivity.this,
								R.string.no_photo_connect_equipment,
								Toast.LENGTH_SHORT).show();
					} else {
						// Stream path: the photo is taken by mjpegOperation and the shutter sound
						// plays only after the connect check passes.
						mjpegOperation.takePhoto();
						soundPlayer.play();
					}
				}

				break;
			default:
				break;
			}
			return true;
		}
	};

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	/**
	 * The order matters here: mjpegView is looked up before initViews attaches clickListener to
	 * it. The wifi dialog is built before its list view gets an adapter. cameraCommander is
	 * fetched before initDialogs hands it to several dialogs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Keeps the screen on while this window is visible. Without it, the screen-off receiver's
		// 3-minute shutdown could start during normal use.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Below API 14 this calls cancelExit on the Application, the counterpart of
		// delayExitOnDestroy in onDestroy and scheduleExit on a double back press.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Applications application = (Applications) (this.getApplication());
			application.cancelExit();
		}
		// 屏幕宽高
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// The stored size is read back by refreshLanguage, which falls back to 1000×2000 when
		// these keys are missing.
		SharedPreferences sp = getSharedPreferences("DisplayMetrics",
				Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putInt("screenWidth", screenWidth);
		edit.putInt("screenHeight", screenHeight);
		edit.commit();

		soundPlayer = new SoundPlayer(this);
		previewSurface = (SurfaceView) findViewById(R.id.mSurfaceView);
		mjpegOperation = IMjpegOperation.getInstance();
		mjpegOperation.init(this);
		wifiConnector = ((Applications) (this.getApplication()))
				.getWifiConnector();
		// Auto-connect is turned off, and connectWifi(null, false) is called before the handler
		// and listener are set below.
		wifiConnector.setAutoConnect(false);
		mjpegView = (MjpegView) findViewById(R.id.mjpegview);
		mjpegLinker = new MjpegLinker(this, mjpegView);
		wifiConnector.connectWifi(null, false);
		// menuAdapter and the dialogs do not exist yet at this point. The saved language's menu
		// list and dialog texts are applied later, by refreshLanguage in onResume.
		initViews();
		cameraConfig = new CameraConfig(this);
		// Must come before setAdapter below, because wifiListView is only found inside the dialog
		// built here.
		initWifiDialog();
		wifiListAdapter = new WifiListAdapter(this);
		wifiListView.setAdapter(wifiListAdapter);

		// 初始化wifi信息
		wifiListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ScanResult result = (ScanResult) wifiListAdapter
								.getItem(position);
						selectedSsid = result.SSID;
						// Networks whose SSID has the "HDAV_" prefix are joined directly with no
						// password; any other choice goes through selectWifi. The list and rescan
						// button are hidden after a tap.
						if (selectedSsid.startsWith("HDAV_")) {
							wifiConnector.connectWifi(selectedSsid, null, false);
						} else {
							wifiConnector.selectWifi(selectedSsid);
						}
						if (rescanButton != null) {
							rescanButton.setVisibility(View.GONE);
						}
						wifiListView.setVisibility(View.GONE);
					}
				});

		wifiConnector.setHandler(wifiHandler);

		// From API 23, coarse location must be granted for Wi-Fi scan results to be returned. The
		// request uses code 100.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 6.0才用动态权限
			if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 100);
			}

		}
		wifiConnector.start();
		wifiConnector
				.setConnectionListener(new WifiConnector.ConnectionListener() {
					@Override
					public void onSuccess(Map<String, Object> params) {
						// NavigationSocket.serverAddress must be set before link(): on success the
						// link callback calls cameraCommander.reconnect(), which has to target the
						// same IP the stream was opened on.
						MainActivity.this.ipAddress = (String) params.get("IP");
						NavigationSocket.serverAddress = MainActivity.this.ipAddress;
						mjpegLinker.link(ipAddress);
						// The logo is hidden as soon as the stream link starts.
						logoImage.setVisibility(View.GONE);
					}

					@Override
					public void onFailure(int reason) {
					}
				});

		// cameraOperation and cameraCommander both report to uiHandler, so direct-stream events
		// and command replies share one switch.
		cameraOperation = new ICameraOperation(this);
		cameraOperation.setup(previewSurface, uiHandler, cameraConfig);
		cameraCommander = ((Applications) (this.getApplication())).getCamera();
		cameraCommander.setHandler(uiHandler);
		initDialogs();

		timer = new Timer();
		// Created once here and cancelled by the live and pause replies.
		fullscreenDialog = new FullscreenDialog(this,
				R.style.Dialog_Fullscreen);
		registerScreenReceiver();

		// Acts only if the Application's silent flag is already set.
		updateNoConnectView();
		Log.e("MainActivity", "---onCreate---");
		Log.e("MainActivity", "isScreenStop=" + isScreenOn);

		// Five visible rows on a cyclic wheel starting at index 0. Scrolling ends in
		// wheelListener, which sends the chosen effect.
		wheelView.setAdapter(new ArrayWheelAdapter<>(effectNames));
		wheelView.setVisibleItems(5); // Number of items
		wheelView.setCurrentItem(0);
		wheelView.setCyclic(true);

		int menuTitleIds[] = { R.string.txt_news, R.string.txt_normal,
				R.string.txt_fog, R.string.txt_anti_shake, R.string.txt_vision,
				R.string.txt_intelligent, R.string.txt_road, R.string.txt_glare };

		menuAdapter = new ListBtnAdapter(this);
		// Chinese items are set first. refreshLanguage, run from onResume, then replaces them
		// according to the saved preference.
		menuAdapter.setItems(getChineseMenuItems());

		menuListView.setAdapter(menuAdapter);

		mjpegLinker.setLinkCallBack(linkCallBack);
		// Link errors from the stream arrive in wifiHandler as message 128, which resets both the
		// stream and the connector.
		mjpegLinker.setHandler(wifiHandler, 128);
		registerFinishReceiver();
		// Both receivers are unregistered by unregisterReceivers in onDestroy.
		registerWifiReceiver();
	}

	/**
	 * Eight entries whose positions are the indices menuItemClickListener switches on.
	 */
	private List<String> getChineseMenuItems() {
		menuItems = new ArrayList<>();
		String[] menuTitles = { "信息", "正常", "透雾", "防抖", "夜视", "智能", "路况预警", "炫光" };
		for (int i = 0; i < menuTitles.length; i++) {
			menuItems.add(menuTitles[i]);
		}
		return menuItems;
	}

	/**
	 * Seven entries with no counterpart to the Chinese index 5. menuItemClickListener shifts
	 * English positions above 4 up by one to make up for it.
	 */
	private List<String> getEnglishMenuItems() {
		menuItems = new ArrayList<>();
		String[] menuTitles = { "System Info", "Day Mode", "Fog Penetration View", "Image Stabilizer", "Night Vision Mode", "Pre-Collision Avoidance Warming", "Glare Shielding" };
		for (int i = 0; i < menuTitles.length; i++) {
			menuItems.add(menuTitles[i]);
		}
		return menuItems;
	}

	/**
	 * Finds every view and attaches listeners, then sizes the side panel and bars from
	 * screenWidth/screenHeight. It also applies the saved language as far as the objects that
	 * already exist allow.
	 */
	private void initViews() {
		sidePanel = (Panel) findViewById(R.id.leftPanel1);
		menuListView = (ListView) findViewById(R.id.list_btn);
		menuListView.setOnItemClickListener(menuItemClickListener);
		// The isPanelOpening flag is consumed once: one callback just clears it, the other clears
		// it and closes the panel.
		sidePanel.setOnPanelListener(new Panel.OnPanelListener() {
			@Override
			public void onPanelClosed(Panel panel) {
				isPanelOpening = false;
			}

			@Override
			public void onPanelOpened(Panel panel) {
				if (isPanelOpening) {
					isPanelOpening = false;
					panel.setOpen(false, false);
				}
			}
		});
		// 监听滚动状态
		wheelView = (WheelView) findViewById(R.id.wheel_view);
		wheelView.addScrollingListener(wheelListener);
		mjpegView.setOnClickListener(clickListener);
		logoImage = (ImageView) findViewById(R.id.iv_main_logo);
		takePhotoButton = (ImageView) findViewById(R.id.iv_main_local_takephoto);
		takeVideoButton = (ImageView) findViewById(R.id.iv_main_local_takevideo);
		playbackButton = (ImageView) findViewById(R.id.iv_main_local_playback);
		recordTimeText = (TextView) findViewById(R.id.txt_Record_Time);

		recordingText = (TextView) findViewById(R.id.tv_recordding);
		narText = (TextView) findViewById(R.id.tv_nar);
		widText = (TextView) findViewById(R.id.tv_wid);
		playbackText = (TextView) findViewById(R.id.tv_playback);

		deleteFileText = (TextView) findViewById(R.id.tv_delete_curFile);
		deleteFileText.setOnClickListener(clickListener);
		tfFormatText = (TextView) findViewById(R.id.tv_TFcard_format);
		tfFormatText.setOnClickListener(clickListener);
		fogModeText = (TextView) findViewById(R.id.tv_fog_mode);
		fogModeText.setOnClickListener(clickListener);
		trafficWarningText = (TextView) findViewById(R.id.tv_traffic_warning_switch);
		trafficWarningText.setOnClickListener(clickListener);
		glareShieldText = (TextView) findViewById(R.id.tv_glare_shield_mode);
		glareShieldText.setOnClickListener(clickListener);
		versionNewsText = (TextView) findViewById(R.id.tv_version_news);
		versionNewsText.setOnClickListener(clickListener);
		exitMenuText = (TextView) findViewById(R.id.tv_exit_menu);
		exitMenuText.setOnClickListener(clickListener);
		menuBackImage = (ImageView) findViewById(R.id.iv_menu_back);
		menuBackImage.setOnClickListener(clickListener);
		remoteMenuExitText = (TextView) findViewById(R.id.tv_remote_menu_exit);
		remoteMenuLayout = (LinearLayout) findViewById(R.id.layout_remote_menu);
		pauseMenuImage = (ImageView) findViewById(R.id.iv_Main_pause_menu);
		pauseReturnImage = (ImageView) findViewById(R.id.iv_Main_pause_return);

		preButtonImage = (ImageView) findViewById(R.id.iv_Main_pre_btn);

		// preTouchListener is attached to both the image and its layout, and nextTouchListener
		// likewise, so pressing either one sends the same commands.
		preButtonImage.setOnTouchListener(preTouchListener);

		playPauseImage = (ImageView) findViewById(R.id.iv_Main_play_and_pause);

		nextButtonImage = (ImageView) findViewById(R.id.iv_Main_next_btn);
		nextButtonImage.setOnTouchListener(nextTouchListener);
		glareImage = (ImageView) findViewById(R.id.iv_Main_glare);
		glareImage.setOnClickListener(clickListener);
		laneDepartureImage = (ImageView) findViewById(R.id.iv_Main_lane_departure_switch);
		laneDepartureImage.setOnClickListener(clickListener);
		peopleWarningImage = (ImageView) findViewById(R.id.iv_Main_people_warning_switch);
		peopleWarningImage.setOnClickListener(clickListener);
		roadWarningImage = (ImageView) findViewById(R.id.iv_Main_road_warning);
		roadWarningImage.setOnClickListener(clickListener);
		tfCardImage = (ImageView) findViewById(R.id.iv_Main_tf_card);
		tfCardImage.setOnClickListener(clickListener);
		narImage = (ImageView) findViewById(R.id.iv_nar);
		widImage = (ImageView) findViewById(R.id.iv_wid);
		throughFogImage = (ImageView) findViewById(R.id.iv_Main_through_the_fog);
		throughFogImage.setOnClickListener(clickListener);
		nightImage = (ImageView) findViewById(R.id.iv_Main_night);
		nightImage.setOnClickListener(clickListener);
		daytimeImage = (ImageView) findViewById(R.id.iv_Main_daytime);
		daytimeImage.setOnClickListener(clickListener);
		recordSwitchImage = (ImageView) findViewById(R.id.iv_Main_record_switch);
		recordImage = (ImageView) findViewById(R.id.iv_Main_record);
		playbackImage = (ImageView) findViewById(R.id.iv_Main_Playback);

		topMenuBar = (LinearLayout) findViewById(R.id.layout_top_menubar);
		topRemoteMenuBar = (LinearLayout) findViewById(R.id.layout_top_remote_menubar);
		topLocalMenuBar = (LinearLayout) findViewById(R.id.layout_top_local_menubar);
		bottomPauseMenuBar = (LinearLayout) findViewById(R.id.layout_bottom_menubar_pause);
		bottomPlayMenuBar = (LinearLayout) findViewById(R.id.layout_bottom_menubar_play);
		bottomPlayMenuBar1 = (LinearLayout) findViewById(R.id.layout_bottom_menubar_play1);
		bottomPlayMenuBar2 = (LinearLayout) findViewById(R.id.layout_bottom_menubar_play2);
		bottomMenuBar = (LinearLayout) findViewById(R.id.layout_bottom_menubar);
		centerLoadingLayout = (LinearLayout) findViewById(R.id.layout_center_loading);

		switchLayout = (RelativeLayout) findViewById(R.id.relative_switch);
		switchLayout.setOnTouchListener(switchTouchListener);
		playbackLayout = (RelativeLayout) findViewById(R.id.relative_playback);
		playbackLayout.setOnTouchListener(playbackBarTouchListener);
		narLayout = (RelativeLayout) findViewById(R.id.relative_nar);
		narLayout.setOnTouchListener(narTouchListener);
		widLayout = (RelativeLayout) findViewById(R.id.relative_wid);
		widLayout.setOnTouchListener(widTouchListener);
		menuLayout = (RelativeLayout) findViewById(R.id.relative_menu);
		menuLayout.setOnTouchListener(menuTouchListener);
		returnLayout = (RelativeLayout) findViewById(R.id.relative_return);
		returnLayout.setOnTouchListener(returnTouchListener);
		preLayout = (RelativeLayout) findViewById(R.id.relative_pre);
		preLayout.setOnTouchListener(preTouchListener);
		nextLayout = (RelativeLayout) findViewById(R.id.relative_next);
		nextLayout.setOnTouchListener(nextTouchListener);
		playPauseLayout = (RelativeLayout) findViewById(R.id.relative_play_and_pause);
		playPauseLayout.setOnClickListener(clickListener);
		photoLayout = (RelativeLayout) findViewById(R.id.relative_photo);
		photoLayout.setOnTouchListener(photoTouchListener);
		videoLayout = (RelativeLayout) findViewById(R.id.relative_video);
		videoLayout.setOnTouchListener(videoTouchListener);
		localPlaybackLayout = (RelativeLayout) findViewById(R.id.relative_local_playback);
		localPlaybackLayout.setOnTouchListener(playbackTouchListener);
		languageLayout = (RelativeLayout) findViewById(R.id.relative_language_playback);
		languageImage = (ImageView) findViewById(R.id.iv_main_language_playback);
		//根据当前的播放状态改变底部布局
		if (playStatus == PlayStatus.STATUS_MENU || playStatus == PlayStatus.STATUS_PLAYBACK) {
			bottomMenuBar.setVisibility(View.VISIBLE);
			topMenuBar.setVisibility(View.GONE);
			Log.e("", "mPlayStatus===" + playStatus);
		}
		if (isRemoteMode) {
			remoteMenuLayout.setVisibility(View.VISIBLE);
			bottomMenuBar.setVisibility(View.GONE);
		}

		loadingIcon = (ImageView) findViewById(R.id.iv_loadding);
		Log.e("MainActivity", "------发送日期的指令-----");
		// The width is set below from the language; height and margins are set after the language
		// click handler is attached.
		menuLayoutParams = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		// The preference holds the string "default" until the user picks a language, then "true"
		// for English or "false" for Chinese.
		String language = getSharedPreferences("isEnglish", Context.MODE_PRIVATE).getString("isEnglish", "default");
		if (language.equals("default")) {
			Locale locale = getResources().getConfiguration().locale;
			String lang = locale.getLanguage();
			// With no saved choice, the system language code decides the width. For example, on a
			// 1920 px wide screen "zh" gives 422 px and anything else gives 537 px.
			if (lang.endsWith("zh")) {
				menuLayoutParams.width = (int) (screenWidth * 0.22);
			} else {
				menuLayoutParams.width = (int) (screenWidth * 0.28);
			}
		} else if (language != null && language.equals("true")) {//选择语言后的语言显示。
			setAppLocale(Locale.ENGLISH);
			isEnglish = true;
			menuLayoutParams.width = (int) (screenWidth * 0.28);
			if (menuAdapter != null) {
				menuAdapter.setItems(getEnglishMenuItems());
				menuAdapter.notifyDataSetChanged();
			}
			// The dialogs are still null here, so only the on-screen labels change. Their texts
			// are applied by refreshLanguage after initDialogs.
			applyDefaultTexts();
		} else if (language != null && language.equals("false")) {
			setAppLocale(Locale.SIMPLIFIED_CHINESE);
			isEnglish = false;
			if (menuAdapter != null) {
				menuAdapter.setItems(getChineseMenuItems());
				menuAdapter.notifyDataSetChanged();
			}
			applyDefaultTexts();
			menuLayoutParams.width = (int) (screenWidth * 0.22);
		}

		languageLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The flag tells onPanelOpened to close the panel right away, so a tap gives a
				// short open-close animation without leaving the panel open.
				isPanelOpening = true;
				sidePanel.setOpen(true, true);
				// Blocks the button for 500 ms; each 100 ms tick keeps it non-clickable and
				// onFinish restores it.
				languageCountDown = new CountDownTimer(500, 100) {
					@Override
					public void onTick(long l) {
						languageLayout.setClickable(false);
					}

					@Override
					public void onFinish() {
						languageLayout.setClickable(true);
					}
				}.start();
				// Only a locale exactly equal to SIMPLIFIED_CHINESE switches to English. Any other
				// locale, English included, switches to Chinese, and the choice is saved as "true"
				// or "false".
				if (MainActivity.this.getResources().getConfiguration().locale.equals(Locale.SIMPLIFIED_CHINESE)) {
					setAppLocale(Locale.ENGLISH);
					isEnglish = true;
					//存储首选项
					SharedPreferences sp = getSharedPreferences("isEnglish", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = sp.edit();
					edit.putString("isEnglish", "true");
					edit.commit();
					if (menuAdapter != null) {
						menuAdapter.setItems(getEnglishMenuItems());
						menuAdapter.notifyDataSetChanged();
					}
					menuLayoutParams.width = (int) (screenWidth * 0.28);
					applyDefaultTexts();
					languageImage.setImageResource(R.drawable.english);


				} else {

					setAppLocale(Locale.SIMPLIFIED_CHINESE);
					isEnglish = false;

					SharedPreferences sp = getSharedPreferences("isEnglish", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = sp.edit();
					edit.putString("isEnglish", "false");
					edit.commit();
					menuLayoutParams.width = (int) (screenWidth * 0.22);
					if (menuAdapter != null) {
						menuAdapter.setItems(getChineseMenuItems());
						menuAdapter.notifyDataSetChanged();
					}
					applyDefaultTexts();
					languageImage.setImageResource(R.drawable.chinese);
					Log.e("MainActivity", "当前是中文状态");
				}
			}
		});
		menuLayoutParams.height = MATCH_PARENT;
		// The panel fills the height minus a fifth top and bottom; on a 1080 px tall screen each
		// margin is 216 px.
		menuLayoutParams.topMargin = screenHeight / 5;
		menuLayoutParams.bottomMargin = screenHeight / 5;
		menuLayoutParams.leftMargin = 0;
		sidePanel.setLayoutParams(menuLayoutParams);
		LayoutParams topBarParams = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		// Top bar: 1.2 × width and 9% of height. On 1920×1080 that is 2304 × 97 px.
		topBarParams.width = (int) (screenWidth * 1.2);
		topBarParams.height = (int) (screenHeight * 0.09);
		topBarParams.topMargin = 0;
		topBarParams.leftMargin = 0;
		topMenuBar.setLayoutParams(topBarParams);
		LayoutParams bottomBarParams = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		bottomBarParams.width = (int) (screenWidth * 1.2);
		bottomBarParams.height = screenHeight / 6;
		// Bottom bar: a sixth of the height, placed at 85% of the height. On 1080 px it is 180 px
		// tall and starts at 918.
		bottomBarParams.topMargin = (int) (screenHeight - screenHeight * 0.15);
		bottomBarParams.leftMargin = 0;
		bottomMenuBar.setLayoutParams(bottomBarParams);

		LayoutParams pauseBarParams = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		pauseBarParams.width = (int) (screenWidth * 1.2);
		pauseBarParams.height = screenHeight / 6;
		// The pause bar starts one top-bar height above the bottom edge: 1080 − 97 = 983 on a 1080
		// px screen.
		pauseBarParams.topMargin = screenHeight - topBarParams.height;
		pauseBarParams.leftMargin = 0;
		bottomPauseMenuBar.setLayoutParams(pauseBarParams);
	}

	/**
	 * Acts only while Applications.isCameraSilent is set, showing the bars and logo of the
	 * disconnected screen.
	 */
	public void updateNoConnectView() {
		// Shows both top bars, the bottom bar and the logo, and hides the record switch.
		if (Applications.isCameraSilent) {
			Log.e("MainActivity", "-----noConnect-----");
			// 没有连接时的界面显示
			topRemoteMenuBar.setVisibility(View.VISIBLE);
			topLocalMenuBar.setVisibility(View.VISIBLE);
			bottomMenuBar.setVisibility(View.VISIBLE);
			switchLayout.setVisibility(View.GONE);
			logoImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns to preview after a disconnect (wifiHandler 128 or uiHandler 21). It clears the mode
	 * flags so the next live reply lays out the screen again, and restores every status icon to
	 * its off image.
	 */
	private void resetUiState() {
		Log.e("MainActivity", "======================");
		isLiveView = false;
		isPaused = false;
		isPlaybackStarted = false;
		isMenuShown = false;
		playStatus = PlayStatus.STATUS_PREIVEW;
		topRemoteMenuBar.setVisibility(View.VISIBLE);
		topLocalMenuBar.setVisibility(View.VISIBLE);
		topMenuBar.setVisibility(View.VISIBLE);

		bottomMenuBar.setVisibility(View.VISIBLE);
		logoImage.setVisibility(View.VISIBLE);
		bottomPauseMenuBar.setVisibility(View.GONE);

		remoteMenuLayout.setVisibility(View.GONE);
		recordImage.setImageResource(R.drawable.main_remote_record);
		daytimeImage.setImageResource(R.drawable.main_remote_daytime);
		throughFogImage.setImageResource(R.drawable.main_remote_through_fog);
		glareImage.setImageResource(R.drawable.main_remote_glare_shield);
		peopleWarningImage.setImageResource(R.drawable.main_remote_man_warn);
		laneDepartureImage
				.setImageResource(R.drawable.main_remote_lane_departure);
		roadWarningImage.setImageResource(R.drawable.road_warning);
		tfCardImage.setImageResource(R.drawable.main_remote_tfcard);

		bottomPlayMenuBar.setVisibility(View.VISIBLE);
		bottomPlayMenuBar1.setVisibility(View.VISIBLE);
		bottomPlayMenuBar2.setVisibility(View.VISIBLE);

		sidePanel.setVisibility(View.VISIBLE);

	}

	/**
	 * Builds a fresh instance of every dialog and replaces the old ones. It runs from onCreate and
	 * on each refreshLanguage, so dialogs pick up the current locale's layout resources.
	 */
	private void initDialogs() {
		versionDialog = new VersionDialog(this, R.style.PopDialog);
		trafficWarningDialog = new RoadWarningDialog(this, R.style.PopDialog, cameraCommander);
		deleteFileDialog = new DeletingFileDialog(this, R.style.PopDialog);
		deleteCompleteDialog = new DeleteCompleteDialog(this, R.style.PopDialog);
		formattingDialog = new FormattingDialog(this, R.style.PopDialog);
		formatCompleteDialog = new FormatCompleteDialog(this, R.style.PopDialog);
		glareShieldDialog = new GlareShieldDialog(this, R.style.PopDialog, cameraCommander);
		fogModeDialog = new FogModeDialog(this, R.style.PopDialog, cameraCommander);
		formatTfDialog
				= new TfDialog(this, R.style.PopDialog, cameraCommander);
		deleteConfirmDialog = new DeleteConfirmDialog(this, R.style.PopDialog, cameraCommander);
		formatFailDialog = new FormatFailDialog(this, R.style.PopDialog);
		deleteFailDialog = new DeleteFailDialog(this, R.style.PopDialog);
		settingsDialog = new SettingsDialog(this, R.style.PopDialog, cameraCommander);

		// Only logs when the settings dialog closes.
		settingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.e("MainActivity", "dialog消失了！");
			}
		});

	}

	/**
	 * Free space in whole MB, truncated. For example, 250000 free blocks of 4096 bytes give
	 * 1024000000 bytes, which becomes 976 MB. blockSize is a long, so the product is computed in
	 * long before the int cast.
	 */
	public int getAvailableSpaceMb() {
		String path = getExternalStoragePath();
		StatFs statFs = new StatFs(new File(path).getPath());
		long blockSize = statFs.getBlockSize();
		long availableSize = statFs.getAvailableBlocks() * blockSize / 1024
				/ 1024;
		return (int) (availableSize);
	}

	public String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().toString();
	}

	/**
	 * Start/stop toggle for local recording, bounded by free storage. Each release recomputes the
	 * space and arms an auto-stop countdown before toggling.
	 */
	private OnTouchListener videoTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				videoLayout.setBackgroundColor(0x7f186696);
				takeVideoButton
						.setImageResource(R.drawable.main_takevideo_pressed);
				break;
			case MotionEvent.ACTION_UP:
				videoLayout.setBackgroundColor(Color.TRANSPARENT);
				takeVideoButton
						.setImageResource(R.drawable.main_takevideo_normal);
				availableSpaceMb = getAvailableSpaceMb()
						- reservedSpaceMb;
				// The duration is estimated from the free space with integer arithmetic. For
				// example, 1400 MB free − 300 reserved = 1100; 100 × 1100 / 55 = 2000; × 1000 =
				// 2000000 ms, about 33 minutes.
				recordDurationMs = 100L * availableSpaceMb / 55 * 1000;
				// When no more than 10 MB is left, including when free space is below the 300 MB
				// reserve, a running recording is stopped. If nothing is recording, a "card full"
				// toast is shown, and any countdown is cancelled.
				if (availableSpaceMb <= 10) {
					if (isDirectConnect) {
						if (!Applications.signalLost && isRecording) {
							cameraOperation.stopRecording();
							isRecording = false;
						} else
							Toast.makeText(MainActivity.this,
									R.string.SD_card_full, Toast.LENGTH_SHORT)
									.show();
					} else {
						if (isRecording) {
							stopRecording();
							isRecording = false;
						} else
							Toast.makeText(MainActivity.this,
									R.string.SD_card_full, Toast.LENGTH_SHORT)
									.show();
					}
					if (recordCountDown != null) {
						recordCountDown.cancel();
					}

				} else {
					// This is a one-shot auto-stop: when recordDurationMs runs out, the recording
					// is ended so it cannot outgrow the space estimated above. The one-second
					// ticks are ignored. The countdown of an earlier tap is cancelled first; this
					// one is started before the start/stop toggle below, and both stop branches
					// cancel it again.
					if (recordCountDown != null) {
						recordCountDown.cancel();
					}
					recordCountDown = new CountDownTimer(recordDurationMs, 1000) {
						@Override
						public void onTick(long millisUntilFinished) {
						}

						@Override
						public void onFinish() {
							Log.e("TAG", "Applications.isConnectWifi :"
									+ Applications.signalLost + " isRecording :"
									+ isRecording);
							if (isDirectConnect) {
								if (!Applications.signalLost && isRecording) {
									cameraOperation.stopRecording();
									isRecording = false;
								}
							} else {
								if (isRecording) {
									stopRecording();
								}
								isRecording = !isRecording;
							}
						}
					}.start();
					// In direct mode, Applications.signalLost being true is the state in which
					// capture is refused with a toast, and recording goes through cameraOperation.
					// Otherwise the stream path is used, which requires Generic.isConnect.
					if (isDirectConnect) {
						if (Applications.signalLost) {
							Toast.makeText(MainActivity.this,
									R.string.no_video_connect_equipment,
									Toast.LENGTH_SHORT).show();
						} else {
							if (!isRecording) {
								cameraOperation.requestRecording();
								isRecording = true;
							} else {
								cameraOperation.stopRecording();
								isRecording = false;
								if (recordCountDown != null) {
									recordCountDown.cancel();
								}
							}
						}
					} else {
						if (!Generic.isConnect) {
							Toast.makeText(MainActivity.this,
									R.string.no_video_connect_equipment,
									Toast.LENGTH_SHORT).show();
						} else {
							if (isRecording) {
								stopRecording();
								if (recordCountDown != null) {
									recordCountDown.cancel();
								}

							} else
								beginRecording();

							isRecording = !isRecording;
						}
					}
				}
				break;

			default:
				break;
			}
			return true;
		}

	};

	/**
	 * Saves a still picture and then starts recording on the stream path. Both files are named
	 * from the same 14-digit yyyyMMddHHmmss stamp (.jpg and .mp4) in the same VIDEOS folder under
	 * Generic.getRootPath().
	 */
	private void takePhotoAndStartRecording() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.getDefault());
		String dateString = format.format(new Date(System.currentTimeMillis()));
		String videoFile = dateString + ".mp4";
		String filePath = Generic.getRootPath() + File.separator + "TALLATOR"
				+ File.separator + "VIDEOS";

		String savedPath = Generic.buildVideoFile(MainActivity.this, filePath,
				videoFile);

		String photoFile = dateString + ".jpg";
		String photoFilePath = Generic.getRootPath() + File.separator
				+ "TALLATOR" + File.separator + "VIDEOS";

		String photoPath = Generic.buildVideoFile(MainActivity.this,
				photoFilePath, photoFile);
		// The photo path is set before takePhoto so the still goes to the stamped file, and the
		// picture is taken before recording begins.
		mjpegOperation.setPhotoPath(photoPath);
		mjpegOperation.takePhoto();
		mjpegOperation.iCameraRecStart(savedPath);

	}

	private void stopRecording() {
		mjpegOperation.iCameraRecStop();
		// RECORD_STOP hides the REC counter; RECORD_START in beginRecording resets and starts it.
		uiHandler.sendEmptyMessage(HandlerParams.RECORD_STOP);
	}

	/**
	 * RECORD_START makes uiHandler reset the REC counter and start its tick timer.
	 */
	private void beginRecording() {
		takePhotoAndStartRecording();
		uiHandler.sendEmptyMessage(HandlerParams.RECORD_START);

	}

	/**
	 * Any running recording is stopped before PlaybackActivity opens. openActivity passes
	 * isDirectConnect along with the intent.
	 */
	private OnTouchListener playbackTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				localPlaybackLayout.setBackgroundColor(0x7f186696);
				playbackButton
						.setImageResource(R.drawable.main_playback_pressed);
				break;
			case MotionEvent.ACTION_UP:
				localPlaybackLayout.setBackgroundColor(Color.TRANSPARENT);
				playbackButton
						.setImageResource(R.drawable.main_playback_normal);
				if (isRecording) {
					if (isDirectConnect) {
						cameraOperation.stopRecording();
					} else {
						stopRecording();
					}
					isRecording = false;
				}
				openActivity(MainActivity.this, PlaybackActivity.class);
				break;

			default:
				break;
			}
			return true;
		}

	};

	/**
	 * Sends three commands in a fixed order. It is called after a playback-bar tap, after the
	 * first 107 reply, and when the system clock changes.
	 */
	private void requestDeviceSettings() {
		cameraCommander.sendCommand(801);
		cameraCommander.sendCommand(811);
		cameraCommander.sendCommand(821);
	}

	/**
	 * Local recording state shared by both the stream and direct paths. Lifecycle, menu, pause and
	 * disconnect handlers clear it after stopping the recording.
	 */
	private boolean isRecording = false;

	private OnTouchListener switchTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				switchLayout.setBackgroundColor(0x7f186696);
				recordingText.setTextColor(Color.WHITE);

				// The pressed icon is the opposite of the current record state: record_switch
				// while recording (1) and record_switch_h while stopped (0).
				if (recordState == 1) {
					recordSwitchImage
							.setImageResource(R.drawable.record_switch);
				}
				if (recordState == 0) {
					recordSwitchImage
							.setImageResource(R.drawable.record_switch_h);
				}
				break;
			case MotionEvent.ACTION_UP:
				switchLayout.setBackgroundColor(Color.TRANSPARENT);
				recordingText.setTextColor(0x8fffffff);
				recordSwitchImage.setImageResource(R.drawable.record_switch);
				// Only the release sends command 24; the device's 107/108 reply then updates the
				// record icons.
				cameraCommander.sendCommand(24);
				break;

			default:
				break;
			}
			return true;

		}
	};
	private OnTouchListener playbackBarTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				playbackLayout.setBackgroundColor(0x7f186696);
				playbackText.setTextColor(Color.WHITE);
				playbackImage.setImageResource(R.drawable.playback_png_h);
				break;
			case MotionEvent.ACTION_UP:
				if (isRecording) {
					if (isDirectConnect) {
						cameraOperation.stopRecording();
					} else {
						stopRecording();
					}
					isRecording = false;
				}
				playbackLayout.setBackgroundColor(Color.TRANSPARENT);
				playbackText.setTextColor(0x8fffffff);
				playbackImage.setImageResource(R.drawable.playback_png);

				// While Applications.isWifiReady is false, an open side panel is closed first.
				if(!Applications.isWifiReady){
					if(sidePanel.isOpen()){
						sidePanel.setOpen(false, false);
				}
				}
				// refreshLanguage recreates the dialogs and reapplies the language before playback
				// is requested. isPaused is cleared so the next pause reply lays out the screen
				// again.
				refreshLanguage();
				isPaused = false;
				requestPlayback();
				requestDeviceSettings();
				break;
			default:
				break;
			}
			return true;

		}
	};
	/**
	 * Press-and-hold control: command 0 is sent on press and 1 on release.
	 */
	private OnTouchListener widTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				widLayout.setBackgroundColor(0x7f186696);
				widImage.setImageResource(R.drawable.wid_h);
				widText.setTextColor(Color.WHITE);
				cameraCommander
						.sendCommand(0);
				break;
			case MotionEvent.ACTION_UP:
				widLayout.setBackgroundColor(Color.TRANSPARENT);
				widImage.setImageResource(R.drawable.wid);
				widText.setTextColor(0x8fffffff);
				cameraCommander
						.sendCommand(1);
				break;
			default:
				break;
			}
			return true;
		}
	};

	/**
	 * Press-and-hold control like wid: command 3 on press and 4 on release.
	 */
	private OnTouchListener narTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				narLayout.setBackgroundColor(0x7f186696);
				narImage.setImageResource(R.drawable.nar_h);
				narText.setTextColor(Color.WHITE);
				cameraCommander
						.sendCommand(3);
				break;
			case MotionEvent.ACTION_UP:
				narLayout.setBackgroundColor(Color.TRANSPARENT);
				narImage.setImageResource(R.drawable.nar);
				narText.setTextColor(0x8fffffff);
				cameraCommander
						.sendCommand(4);
				break;
			default:
				break;
			}
			return true;
		}
	};
	private OnTouchListener menuTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				menuLayout.setBackgroundColor(0x7f186696);
				pauseMenuImage
						.setImageResource(R.drawable.main_bottom_pause_menu_h);
				break;
			case MotionEvent.ACTION_UP:
				menuLayout.setBackgroundColor(Color.TRANSPARENT);
				pauseMenuImage
						.setImageResource(R.drawable.main_bottom_pause_menu);
				// Clearing isMenuShown lets the 1145 reply apply the menu layout again.
				isMenuShown = false;
				requestMenu();
				break;
			default:
				break;
			}
			return true;
		}
	};
	private OnTouchListener returnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				returnLayout.setBackgroundColor(0x7f186696);
				pauseReturnImage
						.setImageResource(R.drawable.main_bottom_pause_return_h);
				break;
			case MotionEvent.ACTION_UP:
				returnLayout.setBackgroundColor(Color.TRANSPARENT);
				pauseReturnImage
						.setImageResource(R.drawable.main_bottom_pause_return);
				// Clearing isLiveView lets the 1135 reply rebuild the preview layout.
				isLiveView = false;
				requestLiveView();
				break;
			default:
				break;
			}
			return true;
		}
	};
	/**
	 * Sends the same press/release codes as preTouchListener, without changing any icons.
	 */
	private OnTouchListener fastBackwardTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				cameraCommander.sendCommand(5);
				break;
			case MotionEvent.ACTION_UP:
				cameraCommander.sendCommand(6);
				break;
			default:
				break;
			}
			return true;
		}
	};
	/**
	 * Sends the same press/release codes as nextTouchListener, without changing any icons.
	 */
	private OnTouchListener fastForwardTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				cameraCommander.sendCommand(7);
				break;
			case MotionEvent.ACTION_UP:
				cameraCommander.sendCommand(8);
				break;
			default:
				break;
			}
			return true;
		}
	};
	/**
	 * Sends 5 on press and 6 on release. The icon depends on the mode: paused pre icons when
	 * isPausePreMode is set, fast-backward when isFastForwarding is set. Releasing while
	 * fast-forwarding clears that flag.
	 */
	private OnTouchListener preTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				cameraCommander.sendCommand(5);
				preLayout.setBackgroundColor(0x7f186696);
				if (isPausePreMode) {
					preButtonImage
							.setImageResource(R.drawable.main_bottom_pause_pre_h);
				}
				if (isFastForwarding) {
					preButtonImage
							.setImageResource(R.drawable.main_bottom_fast_backward);
				}
				break;
			case MotionEvent.ACTION_UP:
				cameraCommander.sendCommand(6);
				preLayout.setBackgroundColor(Color.TRANSPARENT);
				if (isPausePreMode) {
					preButtonImage
							.setImageResource(R.drawable.main_bottom_pause_pre);
				}
				if (isFastForwarding) {
					isFastForwarding = false;
					preButtonImage
							.setImageResource(R.drawable.main_bottom_fast_backward);
				}
				break;
			default:
				break;
			}
			return true;
		}
	};
	/**
	 * Mirror of preTouchListener with codes 7 and 8 and the next/fast-forward icons.
	 */
	private OnTouchListener nextTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				cameraCommander.sendCommand(7);
				nextLayout.setBackgroundColor(0x7f186696);
				if (isPausePreMode) {
					nextButtonImage
							.setImageResource(R.drawable.main_bottom_pause_next_h);
				}
				if (isFastForwarding) {
					nextButtonImage
							.setImageResource(R.drawable.main_bottom_fast_forward);
				}
				break;
			case MotionEvent.ACTION_UP:
				cameraCommander.sendCommand(8);
				nextLayout.setBackgroundColor(Color.TRANSPARENT);
				if (isPausePreMode) {
					nextButtonImage
							.setImageResource(R.drawable.main_bottom_pause_next);
				}
				if (isFastForwarding) {
					isFastForwarding = false;
					nextButtonImage
							.setImageResource(R.drawable.main_bottom_fast_forward);
				}
				break;
			default:
				break;
			}
			return true;
		}
	};

	/**
	 * Shows the centred spinner with its rotation animation until a mode reply hides it or the
	 * timeout fires.
	 */
	private void showLoading() {
		// Each call posts another 10 s timeout. Only the live, menu and pause replies remove it;
		// otherwise it hides the spinner, sets Applications.isLoadingTimedOut and reports a command
		// failure.
		uiHandler.postDelayed(loadingTimeoutTask,
				10000L);
		centerLoadingLayout.setVisibility(View.VISIBLE);
		Animation loadingAnimation = AnimationUtils.loadAnimation(this,
				R.anim.loading_animation);
		loadingIcon.startAnimation(loadingAnimation);
	}

	/**
	 * Runs only if no live, menu or pause reply removed it within 10 s.
	 */
	private Runnable loadingTimeoutTask = new Runnable() {
		@Override
		public void run() {
			centerLoadingLayout.setVisibility(View.GONE);
			Applications.isLoadingTimedOut = true;
			Log.e("MainActivity", "加载中的isRecieve=" + Applications.isLoadingTimedOut);
			Toast.makeText(MainActivity.this, R.string.commend_fail,
					Toast.LENGTH_LONG).show();

		}
	};
	/**
	 * One listener for all click-driven views, dispatched on view id.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mjpegview:
				//点击屏幕时控制底部菜单隐藏和显示
				if(!Applications.isWifiReady){
					if(sidePanel.isOpen()){
						sidePanel.setOpen(false, false);
					}
				}
				// In playback, a tap hides the pause and top bars, and the next tap brings back
				// only the pause bar.
				if (playStatus == PlayStatus.STATUS_PLAYBACK) {
					if (isPlaybackBarShown) {
						Log.e("MainActivity", "1111111111111111");
						bottomPauseMenuBar.setVisibility(View.GONE);
						topMenuBar.setVisibility(View.GONE);
						isPlaybackBarShown = false;
					} else {
						Log.i("MainActivity", "进入回放界面");
						bottomPauseMenuBar.setVisibility(View.VISIBLE);
						isPlaybackBarShown = true;
					}
				}else if (playStatus == PlayStatus.STATUS_PREIVEW) {
					if (isPreviewBtnShown) {
						Log.e("MainActivity", "消失isPreviewBtnShow="
								+ isPreviewBtnShown);
						bottomMenuBar.setVisibility(View.GONE);
						topMenuBar.setVisibility(View.GONE);
						isPreviewBtnShown = false;
						// In preview, the side panel is hidden with the bars while
						// Applications.isWifiReady is false and shown when it is true. Showing the
						// bars reverses this.
						if (!Applications.isWifiReady) {
							sidePanel.setVisibility(View.GONE);
							Log.e("MainActivity", "----侧滑抽屉消失---");
						} else {
							sidePanel.setVisibility(View.VISIBLE);
							Log.e("MainActivity", "----侧滑抽屉显示---");
						}
					} else {
						Log.e("MainActivity", "显示isPreviewBtnShow="
								+ isPreviewBtnShown);
						bottomMenuBar.setVisibility(View.VISIBLE);
						topMenuBar.setVisibility(View.VISIBLE);
						isPreviewBtnShown = true;

						if (!Applications.isWifiReady) {
							sidePanel.setVisibility(View.VISIBLE);
						} else {
							sidePanel.setVisibility(View.GONE);
						}
					}
				}
				break;
			case R.id.iv_Main_Playback:
				if(!Applications.isWifiReady) {
					if (sidePanel.isOpen()) {
						sidePanel.setOpen(false, false);
					}
				}
				isPaused=false;
				requestPlayback();
				break;
			case R.id.iv_Main_pause_menu:
				isMenuShown = false;
				requestMenu();
				Log.e("", "点击进入菜单isMenu="+ isMenuShown);
				break;

			case R.id.relative_play_and_pause:// 屏幕播放
				// Clearing isPlaybackStarted lets the next 1155 reply reapply the playback layout
				// after command 20.
				isPlaybackStarted=false;
				cameraCommander.sendCommand(20);
			break;
			case R.id.iv_Main_pause_return:
				Log.e("MainActivity", "------isPause-------" + isPaused);
				Log.e("MainActivity", "------isVision-------" + isLiveView);
				Log.e("MainActivity", "------isMenu-------" + isMenuShown);
				isLiveView = false;
				requestLiveView();
				break;
			case R.id.iv_menu_back:// 菜单下的回退
				isPaused=false;
				requestExitMenu();
				break;
			case R.id.tv_delete_curFile:
				// Each pop-up opens only while none of the listed others is showing, so at most
				// one of these dialogs is shown at a time.
				if (!versionDialog.isShowing()
						&& !trafficWarningDialog.isShowing()
						&& !glareShieldDialog.isShowing()
						&& !fogModeDialog.isShowing()
						&& !formatTfDialog.isShowing()) {
					deleteConfirmDialog.show();
				}
				break;
			case R.id.tv_TFcard_format:
				if (!versionDialog.isShowing()
						&& !trafficWarningDialog.isShowing()
						&& !glareShieldDialog.isShowing()
						&& !fogModeDialog.isShowing()
						&& !deleteConfirmDialog.isShowing()) {
					formatTfDialog.show();
				}
				break;
			case R.id.tv_fog_mode:
				if (!versionDialog.isShowing()
						&& !trafficWarningDialog.isShowing()
						&& !glareShieldDialog.isShowing()
						&& !formatTfDialog.isShowing()
						&& !deleteConfirmDialog.isShowing()) {
					fogModeDialog.show();
				}
				break;
			case R.id.tv_traffic_warning_switch:
				// The flag allows the 1184 reply to open the traffic-warning dialog.
				isWaitingResponse = true;
				cameraCommander
						.sendCommand(40);
				Log.e("", "已经发送了路况预警开关的指令");
				break;
			case R.id.tv_glare_shield_mode:
				if (!versionDialog.isShowing()
						&& !trafficWarningDialog.isShowing()
						&& !fogModeDialog.isShowing()
						&& !formatTfDialog.isShowing()
						&& !deleteConfirmDialog.isShowing()) {
					glareShieldDialog.show();
				}
				break;
			case R.id.tv_version_news:
				// The flag allows the 1174 reply to show the version dialog.
				isWaitingResponse = true;
				cameraCommander
						.sendCommand(331);
				break;
			case R.id.tv_exit_menu:
				isPaused=false;
				requestExitMenu();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Handles no messages itself. It only carries delayed runnables such as the format timeouts,
	 * so they must be removed from this same handler.
	 */
	Handler delayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	private void showToast(String toastString) {
		Toast.makeText(this, toastString, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Time of the last back press that showed the exit prompt.
	 */
	private long lastBackPressTime;

	/**
	 * A second back press within 2000 ms of the first finishes the screen and schedules the app
	 * exit. For example, presses at t = 0 and t = 1500 exit, while a press at t = 2500 only
	 * repeats the prompt and restarts the window.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
				showToast(getString(R.string.txt_select_onemorepress));
				lastBackPressTime = System.currentTimeMillis();
			} else {
				finish();
				Applications application = (Applications) this.getApplication();
				application.scheduleExit();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void registerScreenReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		// 设置要接收哪一种广播
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		// 创建广播接收者
		screenReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (Intent.ACTION_SCREEN_ON.equals(action)) {
					Log.e("MainActivity", "屏幕点亮了！");
					isScreenOn = true;
					// screenOffTime is reset so a polling thread that wakes later does not measure
					// against an old off time.
					screenOffTime = 0;
				}

				if (Intent.ACTION_SCREEN_OFF.equals(action)) {
					Log.e("MainActivity", "屏幕灭屏了！");
					lastCheckTime = System.currentTimeMillis();
					MainActivity.isScreenOn = false;
					// Each screen-off starts a thread that polls every 500 ms. If the screen is
					// still off 180 s after screenOffTime, it finishes the activity and kills the
					// process. A screen-on sets isScreenOn, which ends the loop.
					screenOffTime = System.currentTimeMillis();
					// 灭屏超过三分钟则结束进程
					new Thread(new Runnable() {
						@Override
						public void run() {
							while (MainActivity.isScreenOn == false) {
								lastCheckTime = System.currentTimeMillis();
								if (lastCheckTime - screenOffTime >= 180 * 1000) {
									finish();
									android.os.Process.killProcess(android.os.Process
											.myPid());
								}
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

						}
					}).start();
				}

				// A system clock change re-sends the device settings commands.
				if (Intent.ACTION_TIME_CHANGED.equals(action)) {
					requestDeviceSettings();
					Log.e("MainActivity", "监听系统时间变化！");
				}
			}
		};
		// 注册广播
		registerReceiver(screenReceiver, intentFilter);
	}

	/**
	 * Command 23 asks the device for playback and starts the spinner; the 1155 or 1165 reply will
	 * set the layout.
	 */
	private void requestPlayback() {
		// isLoadingTimedOut is cleared before the request; the loading timeout sets it if no reply
		// comes.
		Applications.isLoadingTimedOut = false;
		Log.e("MainActivity", "点击回放按钮的isRecieve=" + Applications.isLoadingTimedOut);
		cameraCommander.sendCommand(23);
		showLoading();
	}

	/**
	 * Command 22 asks for live view; the 1135 reply removes the spinner's timeout.
	 */
	private void requestLiveView() {
		cameraCommander.sendCommand(22);
		showLoading();
	}

	/**
	 * Command 21 asks for the menu without a spinner; the 1145 reply shows it.
	 */
	private void requestMenu() {
		cameraCommander.sendCommand(21);
	}
	private void requestExitMenu(){
		// Exit-menu clears isLoadingTimedOut like playback but shows no spinner.
		Applications.isLoadingTimedOut = false;
		cameraCommander.sendCommand(341);

	}

	/**
	 * Watches network state and switches to direct connection when the joined network qualifies.
	 * The other actions only print.
	 */
	class WifiStateReceiver extends BroadcastReceiver {

		/**
		 * The first three octets of the last non-null BSSID. It keeps its previous value when a
		 * CONNECTED event has no BSSID.
		 */
		private String bssidPrefix;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
			} else if (intent.getAction().equals(
					WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				System.out.println("网络状态改变");
				// 获取联网状态的NetworkInfo对象
				NetworkInfo info = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// The platform puts this NetworkInfo extra on NETWORK_STATE_CHANGED_ACTION, which
				// is the "android.net.wifi.STATE_CHANGE" action registered in
				// registerWifiReceiver.
				if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
					System.out.println("wifi网络连接断开");
				} else if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
					WifiManager wifiManager = (WifiManager) context
							.getSystemService("wifi");
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					String ssid = wifiInfo.getSSID();
					String macAddress = wifiInfo.getMacAddress();
					String bssid = wifiInfo.getBSSID();
					if (bssid != null) {
						bssidPrefix = bssid.substring(0, 8);
					}
					Log.e("TAG", bssid + "...." + macAddress);
					// WifiInfo.getSSID returns UTF-8 names in double quotes, hence the leading
					// quote in the prefix test.
					if (ssid.startsWith("\"HDAV_")) {
						// Only networks whose BSSID prefix differs from this literal start the
						// direct stream. If the picker dialog is open, it also closes the dialog,
						// stops the connector and sets isDirectConnect.
						if (!bssidPrefix.equals("60:18:2e")) {
							if (cameraOperation != null) {
								cameraOperation.startStream();
							}
							if (wifiDialog.isShowing() && wifiDialog != null) {
								wifiDialog.dismiss();
								wifiConnector.stop();
								isDirectConnect = true;
							}
						}
					}

				}
			} else if (intent.getAction().equals(
					WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				// 判断Wifi是否开启
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,WifiManager.WIFI_STATE_DISABLED);
				switch (state)
				{
					case WifiManager.WIFI_STATE_DISABLED:
						System.out.println("系统关闭wifi");

						break;
					case WifiManager.WIFI_STATE_ENABLED:
						System.out.println("系统开启wifi");
						break;
				}
			}
		}

	}

	/**
	 * Recording is stopped on the active path before the stream is paused, so no file stays open
	 * while the screen is hidden.
	 */
	@Override
	protected void onPause() {
		if (isRecording) {
			if (isDirectConnect) {
				cameraOperation.stopRecording();
			} else {
				stopRecording();
			}
			isRecording = false;
		}
		previousStatus = -1;
		mjpegLinker.onPause();
		super.onPause();
		Log.e("MainActivity", "---onPause()---");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.e("MainActivity", "---onStop()---");
	}

	@Override
	protected void onResume() {
		// Landscape is requested before super.onResume.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 强制横屏
		super.onResume();
		// The direct stream is restarted on resume only after WifiStateReceiver has switched to
		// direct mode.
		if (cameraOperation != null && isDirectConnect) {
			cameraOperation.startStream();

		}
		mjpegLinker.onResume();
		Log.e("MainActivity", "---onResume()---");
		// Reapplies the saved language to menus, texts and freshly built dialogs each time the
		// screen returns.
		refreshLanguage();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.i("MainActivity", "onRestart: ");
	}

	/**
	 * Tears down in reverse of onCreate: receivers, stream link and its handler, stream objects,
	 * then the pre-ICS exit hook, the screen receiver, the language countdown and the Timer
	 * thread.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceivers();
		mjpegLinker.unlink();
		mjpegLinker.removeHandler();
		mjpegOperation.unInit();
		cameraOperation.stopStream();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Applications application = (Applications) this.getApplication();
			application.delayExitOnDestroy();
		}
		isRecording = false;
		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
		}
		super.onDestroy();
		Log.e("MainActivity", "---onDestroy()---");
		if (languageCountDown != null) {
			languageCountDown.cancel();
		}
		// The recording clock's timer thread, made in onCreate, ends with this screen.
		timer.cancel();
	}

	/**
	 * Returns the installed package's versionName. It returns an empty string when the name is
	 * null or empty, or when the lookup throws, since the initial value is kept in that case.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}

	/**
	 * show() comes before setContentView because an AlertDialog installs its own content when
	 * first shown, which would replace a view set earlier. The title, rescan button and list are
	 * found in the custom layout.
	 */
	private void initWifiDialog() {
		wifiDialog = new AlertDialog.Builder(this).create();
		wifiDialog.show();
		wifiDialog.setCanceledOnTouchOutside(false);
		Window window = wifiDialog.getWindow();
		window.setContentView(R.layout.wc__dialog);
		dialogTitleText = (TextView) window.findViewById(R.id.tv_dialog_title);
		rescanButton = (Button) window.findViewById(R.id.again_scanning);
		wifiListView = (ListView) window.findViewById(R.id.lv_dialog_wifilist);

		rescanButton.setVisibility(View.GONE);
		showStatusText(R.string.preparing);
	}

	private void showStatusText(int promptResId) {
		dialogTitleText.setText(promptResId);
		Log.e("TAG", "-----------" + promptResId);
	}

	/**
	 * Fills the list from the connector's last scan, shows the rescan button, and reopens the
	 * dialog if it was closed. An IllegalStateException from the adapter is only printed.
	 */
	private void showWifiList() {
		List<ScanResult> scanResults = wifiConnector.getWifiList();
		try {
			wifiListAdapter.setScanResults(scanResults);
			wifiListAdapter.notifyDataSetChanged();
			wifiListView.setVisibility(View.VISIBLE);
			showStatusText(R.string.choose_wifi);
			rescanButton.setVisibility(View.VISIBLE);
			// The click listener is attached again on every list message. Each rescan tap starts a
			// scan, refreshes the list, and gives back one attempt in connectionAttempts.
			rescanButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(MainActivity.this, R.string.scanning,
							Toast.LENGTH_LONG).show();
					wifiConnector.scanWifi();
					wifiListAdapter.notifyDataSetChanged();
					connectionAttempts--;
				}
			});
			if (wifiDialog != null) {
				if (!wifiDialog.isShowing()) {
					wifiDialog.show();
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

	}

	private OnWheelScrollListener wheelListener
			= new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			// 最后一项使用单独的指令类型
			if (wheelView.getCurrentItem() == 7) {
				// The other items send type 13 with index + 1, for example index 3 sends value 4.
				// These values follow effectNames, whose order differs from the side menu. The
				// static fields are set before sendSettings.
				NavigationSocket.settingCode = 11;
				NavigationSocket.settingValue = 1;
			} else {
				NavigationSocket.settingCode = 13;
				NavigationSocket.settingValue = (byte) (wheelView.getCurrentItem() + 1);
			}
			cameraCommander.sendSettings();
			Log.e("MainActivity", "当前的id=" + wheelView.getCurrentItem());
		}
	};

	/**
	 * Maps a menu row to a command. English positions above 4 are shifted up by one, so both
	 * languages send the same code for the same effect. For example, English row 5 becomes 6 and
	 * sends 2002, the same code as the Chinese row at index 6.
	 */
	private AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// 英文菜单少一项，跳过对应位置
			if (isEnglish) {
				if (position > 4) {
					position = position + 1;
				}
			}
			switch (position) {
				case 0:
					cameraCommander.sendCommand(2001);
					break;
				case 1:
					cameraCommander.sendCommand(2003);
					break;
				case 2:
					cameraCommander.sendCommand(2005);
					break;
				case 3:
					cameraCommander.sendCommand(2007);
					break;
				case 4:
					cameraCommander.sendCommand(2004);
					break;
				case 5:
					cameraCommander.sendCommand(2008);
					break;
				case 6:
					cameraCommander.sendCommand(2002);
					break;
				case 7:
					cameraCommander.sendCommand(2006);
					break;
				case 8:
					showBrandDialog();
					break;
				default:
					break;
			}
			Log.e("MainActivity", "左边的listview的item的position="+position);
		}
	};


	/**
	 * Picker built on the wifi dialog layout. Rows 0–2 set device id 0–2 on the command socket,
	 * and any other row falls back to 0; the dialog closes after a choice.
	 */
	public void showBrandDialog() {
		final android.app.AlertDialog brandDialog = new AlertDialog.Builder(MainActivity.this).create();
		brandDialog.show();
		brandDialog.setCanceledOnTouchOutside(false);
		Window window = brandDialog.getWindow();
		window.setContentView(R.layout.wc__dialog);
		TextView title = (TextView) window.findViewById(R.id.tv_dialog_title);
		ListView listView = (ListView) window.findViewById(R.id.lv_dialog_wifilist);
		title.setText("请选择");
		String[] brandNames = {"品牌甲 00", "品牌乙 01", "品牌丙 02"};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_list_item_1, brandNames);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					case 0:
						cameraCommander.setDeviceId((byte) 0);
						break;
					case 1:
						cameraCommander.setDeviceId((byte) 1);
						break;
					case 2:
						cameraCommander.setDeviceId((byte) 2);
						break;
					default:
						cameraCommander.setDeviceId((byte) 0);
						break;
				}
				brandDialog.dismiss();
			}
		});
	}

	/**
	 * Main-thread dispatcher for recording ticks and for replies from cameraOperation and
	 * cameraCommander. Each reply code updates icons, dialogs or the whole layout mode.
	 */
	private Handler uiHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			switch (message.what) {
			// Resets the counter to 0 against the current wall-clock second, shows REC:00:00:00,
			// and schedules the 500 ms tick.
			case HandlerParams.RECORD_START:// 开始录像
				resetRecordTime();
				recordTimeText.setVisibility(View.VISIBLE);
				String recTime = "REC:" + String.format("%02d", 0) + ":"
						+ String.format("%02d", 0) + ":"
						+ String.format("%02d", 0);
				recordTimeText.setText(recTime);
				startRecordTimer();
				break;
			case HandlerParams.RECORD_STOP:// 停止录像
				// Hides the counter and resets the second tracker.
				resetSecondTracker();
				takeVideoButton
						.setImageResource(R.drawable.main_takevideo_state);
				recordTimeText.setVisibility(View.INVISIBLE);
				break;
			case HandlerParams.UPDATE_RECORDTIME:
				updateRecordTime();
				break;
			case HandlerParams.HAS_GET_STREAM:
				logoImage.setVisibility(View.GONE);
				break;
			// Acts only in direct mode: it resets the UI to preview and stops a direct recording.
			case 21:
				if (isDirectConnect) {
					resetSecondTracker();
					recordTimeText.setVisibility(View.INVISIBLE);
					Log.e("MainActivity", "--设备wifi已断开--");
					resetUiState();
					if (isRecording) {
						cameraOperation.stopRecording();
						Log.i("TAGA", "掉电停止录屏");
						isRecording = false;
					}
				}
				break;
			case 101:// 白天模式
				// Applications.isNightMode follows the day/night replies, and the daytime icon
				// shows which mode is active.
				Applications.isNightMode = false;
				daytimeImage.setImageResource(R.drawable.main_remote_daytime_h);
				break;
			case 102:// 夜视模式
				Applications.isNightMode = true;
				daytimeImage.setImageResource(R.drawable.main_remote_night_h);
				break;
			case 103:
				throughFogImage
						.setImageResource(R.drawable.main_remote_through_fog_h);
				break;
			case 104:
				throughFogImage
						.setImageResource(R.drawable.main_remote_through_fog);
				break;
			case 105:
				glareImage
						.setImageResource(R.drawable.main_remote_glare_shield_h);
				break;
			case 106:
				glareImage.setImageResource(R.drawable.main_remote_glare_shield);
				break;
			case 107:// 设备正在录像
				// Only the first 107 while isSettingsRequested is false sends the settings
				// requests; later ones just refresh the recording indicator.
				if (!isSettingsRequested) {
					delayHandler.removeCallbacks(resetSettingsRequestedTask);
					isSettingsRequested = true;
					requestDeviceSettings();
					Log.e("MainActivity", "------发送日期的指令-----");
				}
				recordingText.setText(R.string.videoing);
				// recordState = 1 makes the record-switch press show the stop-style icon.
				recordState = 1;
				recordingText.setTextColor(0xffff4444);
				recordImage.setImageResource(R.drawable.main_remote_record_h);
				recordSwitchImage
						.setImageResource(R.drawable.record_switch_h);
				break;

			case 108:// 设备停止录像
				recordState = 0;
				recordingText.setText(R.string.start_video);
				recordingText.setTextColor(Color.WHITE);
				recordImage.setImageResource(R.drawable.main_remote_record);
				recordSwitchImage
						.setImageResource(R.drawable.main_remote_record_state);
				break;
			case 109:
				tfCardImage.setImageResource(R.drawable.main_remote_tfcard_h);
				break;
			case 110:
				tfCardImage.setImageResource(R.drawable.main_remote_tfcard);
				break;
			case 115:
				roadWarningImage
						.setImageResource(R.drawable.road_warning1);
				break;
			case 116:
				roadWarningImage
						.setImageResource(R.drawable.road_warning);
				break;
			case 120:
				peopleWarningImage.setImageResource(R.drawable.main_remote_man_warn_h);
				break;
			case 121:
				peopleWarningImage.setImageResource(R.drawable.main_remote_man_warn);
				break;
			case 123:
				laneDepartureImage.setImageResource(R.drawable.main_remote_lane_departure_h);
				break;
			case 124:
				laneDepartureImage.setImageResource(R.drawable.main_remote_lane_departure);
				break;
			case 1114:// 开始格式化TF卡
				Applications.isFormatResultPending = true;
				// Clearing isCommandDone arms the 10 s fallback below, which closes the
				// progress dialog if no completion arrives.
				isCommandDone = false;
				if (!formattingDialog.isShowing()) {
					formattingDialog.show();
					if(formattingDialog.isShowing()){
						// The fallback is posted on delayHandler, so reply 1124 removes it from
						// delayHandler.
						delayHandler.postDelayed(dismissFormatDialogTask, 10000);
						Log.e("", "======延时了十秒才消失");
					}
				}
				Log.e("", "==========开始格式化TF卡");
				break;
			case 1124:// 格式化TF卡完成
				delayHandler.removeCallbacks(dismissFormatDialogTask);
				// Setting isCommandDone makes any pending fallback a no-op.
				// Applications.isFormatResultPending, set when formatting started, is consumed here,
				// so the completion dialog shows once for 1 s. A completion with no start message is
				// only logged.
				isCommandDone = true;
				formattingDialog.cancel();
				if (Applications.isFormatResultPending) {
					Applications.isFormatResultPending = false;
					formatCompleteDialog.show();
					if(formatCompleteDialog.isShowing()){
						delayHandler.postDelayed(dismissFormatCompleteTask,1000);
					}

				} else {
					Log.e("", "==========格式化TF卡完成");
				}
				break;
			case 1134:// 格式化TF卡失败
				if(formattingDialog.isShowing()){
					formattingDialog.cancel();
				}
				if (formatCompleteDialog.isShowing()) {
					formatCompleteDialog.cancel();
				}
				// The fail dialog is shown only while Applications.isFormatFailDialogAllowed is set,
				// and the flag is cleared so a repeated failure message does not show it again.
				if (Applications.isFormatFailDialogAllowed) {
					Applications.isFormatFailDialogAllowed = false;
					formatFailDialog.show();
				} else {
					formatFailDialog.dismiss();
				}
				Log.e("", "==========格式化TF卡失败");
				break;
			// Applies the preview layout once until isLiveView is cleared again. It picks the side
			// panel or the record switch and warning icons from Applications.isWifiReady, cancels
			// the spinner timeout, and closes every dialog.
			case 1135:// 实时模式
				logoImage.setVisibility(View.GONE);
				if (!isLiveView) {
					isInMenu = false;
					isPaused = false;
					isLoadingShown = false;
					if(!Applications.isWifiReady) {
						sidePanel.setVisibility(View.VISIBLE);
						switchLayout.setVisibility(View.GONE);
						peopleWarningImage.setVisibility(View.GONE);
						laneDepartureImage.setVisibility(View.GONE);
					}else {
						sidePanel.setVisibility(View.GONE);
						switchLayout.setVisibility(View.VISIBLE);
						peopleWarningImage.setVisibility(View.VISIBLE);
						laneDepartureImage.setVisibility(View.VISIBLE);
					}
					isLiveView = true;

					playStatus = PlayStatus.STATUS_PREIVEW;
					uiHandler.removeCallbacks(loadingTimeoutTask);
					centerLoadingLayout.setVisibility(View.GONE);
					topMenuBar.setVisibility(View.VISIBLE);

					topMenuBar
							.setBackgroundResource(R.drawable.main_menubar_bg);
					topRemoteMenuBar.setVisibility(View.VISIBLE);
					topLocalMenuBar.setVisibility(View.VISIBLE);
					bottomMenuBar.setVisibility(View.VISIBLE);
					bottomPauseMenuBar.setVisibility(View.GONE);
					bottomPlayMenuBar.setVisibility(View.VISIBLE);
					bottomPlayMenuBar1.setVisibility(View.VISIBLE);
					bottomPlayMenuBar2.setVisibility(View.VISIBLE);
					logoImage.setVisibility(View.GONE);
					remoteMenuLayout.setVisibility(View.GONE);
					fullscreenDialog.cancel();
					if (versionDialog != null && versionDialog.isShowing()) {
						versionDialog.dismiss();
					}
					if (trafficWarningDialog != null
							&& trafficWarningDialog.isShowing()) {
						trafficWarningDialog.dismiss();
					}
					if (deleteFileDialog != null && deleteFileDialog.isShowing()) {
						deleteFileDialog.dismiss();
					}
					if (deleteCompleteDialog != null
							&& deleteCompleteDialog.isShowing()) {
						deleteCompleteDialog.dismiss();
					}
					if (formattingDialog != null && formattingDialog.isShowing()) {
						formattingDialog.dismiss();
					}
					if (formatCompleteDialog != null
							&& formatCompleteDialog.isShowing()) {
						formatCompleteDialog.dismiss();
					}
					if (glareShieldDialog != null
							&& glareShieldDialog.isShowing()) {
						glareShieldDialog.dismiss();
					}
					if (fogModeDialog != null && fogModeDialog.isShowing()) {
						fogModeDialog.dismiss();
					}
					if (formatTfDialog != null && formatTfDialog.isShowing()) {
						formatTfDialog.dismiss();
					}
					if (deleteConfirmDialog != null
							&& deleteConfirmDialog.isShowing()) {
						deleteConfirmDialog.dismiss();
					}
				}
				break;
			case 1144:// 删除文件
				// Same scheme as formatting: this flag lets the matching completion show its
				// dialog once, and clearing isCommandDone arms the 10 s fallback.
				Applications.isDeleteResultPending = true;
				isCommandDone = false;
				if (!deleteFileDialog.isShowing()) {
					deleteFileDialog.show();
					if(deleteFileDialog.isShowing()){
						// This fallback is posted on uiHandler, unlike the format one, so reply
						// 1154 removes it from uiHandler.
						uiHandler.postDelayed(dismissDeleteDialogTask,10000);
						Log.e("", "======延时了十秒才消失");
					}
				}
				Log.e("", "==========正在删除文件");
				break;
			case 1145:// 菜单模式
				logoImage.setVisibility(View.GONE);
				// Applies the menu layout once until isMenuShown is cleared. The fog, traffic and
				// glare entries show only while Applications.isWifiReady is set.
				if (!isMenuShown) {
					isInMenu = true;
					isPaused = false;
					isLoadingShown = false;
					if(!Applications.isWifiReady) {
						sidePanel.setVisibility(View.GONE);
						fogModeText.setVisibility(View.GONE);
						trafficWarningText.setVisibility(View.GONE);
						glareShieldText.setVisibility(View.GONE);
					}else {
						fogModeText.setVisibility(View.VISIBLE);
						trafficWarningText.setVisibility(View.VISIBLE);
						glareShieldText.setVisibility(View.VISIBLE);
					}
					isMenuShown = true;
					// A local recording is stopped on entering the menu.
					if (isRecording) {
						stopRecording();
						isRecording = false;
					}
					playStatus = PlayStatus.STATUS_MENU;
					uiHandler.removeCallbacks(loadingTimeoutTask);
					centerLoadingLayout.setVisibility(View.GONE);
					remoteMenuLayout.setVisibility(View.VISIBLE);
					bottomPauseMenuBar.setVisibility(View.GONE);
					bottomMenuBar.setVisibility(View.GONE);
					topMenuBar.setVisibility(View.GONE);
					logoImage.setVisibility(View.GONE);
				}

				break;
			case 1154:// 文件删除完成
				uiHandler.removeCallbacks(dismissDeleteDialogTask);
				isCommandDone = true;
				deleteFileDialog.cancel();
				if (Applications.isDeleteResultPending) {
					Applications.isDeleteResultPending = false;
					// deleteFileDialog was just cancelled, so this check passes. The completion
					// dialog then shows for 1 s.
					if (!deleteFileDialog.isShowing()) {
						deleteCompleteDialog.show();
						if(deleteCompleteDialog.isShowing()){
							delayHandler.postDelayed(dismissDeleteCompleteTask,1000);
						}
					}
				} else {
					Log.e("", "==========文件删除完成");
				}
				break;
			// Applies the playback layout once until isPlaybackStarted is cleared. Setting
			// isFastForwarding gives pre/next their fast icons, and the menu button is hidden.
			case 1155:// 回放
				logoImage.setVisibility(View.GONE);
				isInMenu = true;
				if (!isPlaybackStarted) {
					isPlaybackStarted = true;
					if(!Applications.isWifiReady) {
						sidePanel.setVisibility(View.GONE);
					}
					isPausePreMode = false;
					playStatus = PlayStatus.STATUS_PLAYBACK;
					isFastForwarding = true;

					playPauseImage
							.setImageResource(R.drawable.main_bottom_pause_pause);
					preButtonImage
							.setImageResource(R.drawable.main_bottom_fast_backward);
					nextButtonImage
							.setImageResource(R.drawable.main_bottom_fast_forward);
					topMenuBar.setVisibility(View.GONE);
					remoteMenuLayout.setVisibility(View.GONE);
					pauseMenuImage.setVisibility(View.INVISIBLE);
					menuLayout.setVisibility(View.INVISIBLE);

					Log.i("MainActivity", "handleMessage: 目前处于回放界面");
					bottomPauseMenuBar.setVisibility(View.VISIBLE);
					bottomPlayMenuBar.setVisibility(View.GONE);
					bottomPlayMenuBar1.setVisibility(View.GONE);
					bottomPlayMenuBar2.setVisibility(View.GONE);
					logoImage.setVisibility(View.GONE);

				}

				break;
			case 1164:// 文件删除失败
				if (deleteFileDialog.isShowing()) {
					deleteFileDialog.cancel();
				}
				if (deleteCompleteDialog.isShowing()) {
					deleteCompleteDialog.cancel();
				}
				// The delete failure dialog is gated by Applications.isDeleteFailDialogAllowed the
				// same way formatting uses isFormatFailDialogAllowed.
				if (Applications.isDeleteFailDialogAllowed) {
					Applications.isDeleteFailDialogAllowed = false;
					deleteFailDialog.show();
				} else {
					deleteFailDialog.dismiss();
				}
				Log.e("", "==========文件删除失败");
				break;
			// Applies the pause layout once until isPaused is cleared. The pre/next/play icons and
			// the menu button below are updated on every pause reply.
			case 1165:// 回放暂停
				logoImage.setVisibility(View.GONE);
				isPausePreMode = true;
				isFastForwarding = false;
				if (!isPaused) {
					isInMenu = true;
					if(!Applications.isWifiReady) {
						if (sidePanel.isOpen()) {
							sidePanel.setOpen(false, false);
						}
						sidePanel.setVisibility(View.GONE);
					}
					isLiveView = false;
					isMenuShown = false;
					isPlaybackStarted = false;
					isLoadingShown = false;
					isPaused = true;
					// A local recording is stopped on entering pause, and every open dialog is
					// closed.
					if (isRecording) {
						stopRecording();
						isRecording = false;
					}
					playStatus = PlayStatus.STATUS_PLAYBACK;
					uiHandler.removeCallbacks(loadingTimeoutTask);
					centerLoadingLayout.setVisibility(View.GONE);
					remoteMenuLayout.setVisibility(View.GONE);
					topMenuBar.setVisibility(View.GONE);
					topRemoteMenuBar.setVisibility(View.INVISIBLE);
					topLocalMenuBar.setVisibility(View.INVISIBLE);
					Log.i("MainActivity", "handleMessage: 进入回放界面");
					bottomMenuBar.setVisibility(View.GONE);
					bottomPauseMenuBar.setVisibility(View.VISIBLE);
					bottomPlayMenuBar.setVisibility(View.GONE);
					bottomPlayMenuBar1.setVisibility(View.GONE);
					bottomPlayMenuBar2.setVisibility(View.GONE);
					logoImage.setVisibility(View.GONE);
					fullscreenDialog.cancel();
					if (versionDialog != null && versionDialog.isShowing()) {
						versionDialog.dismiss();
					}
					if (trafficWarningDialog != null
							&& trafficWarningDialog.isShowing()) {
						trafficWarningDialog.dismiss();
					}
					if (deleteFileDialog != null && deleteFileDialog.isShowing()) {
						deleteFileDialog.dismiss();
					}
					if (deleteCompleteDialog != null
							&& deleteCompleteDialog.isShowing()) {
						deleteCompleteDialog.dismiss();
					}
					if (formattingDialog != null && formattingDialog.isShowing()) {
						formattingDialog.dismiss();
					}
					if (formatCompleteDialog != null
							&& formatCompleteDialog.isShowing()) {
						formatCompleteDialog.dismiss();
					}
					if (glareShieldDialog != null
							&& glareShieldDialog.isShowing()) {
						glareShieldDialog.dismiss();
					}
					if (fogModeDialog != null && fogModeDialog.isShowing()) {
						fogModeDialog.dismiss();
					}
					if (formatTfDialog != null && formatTfDialog.isShowing()) {
						formatTfDialog.dismiss();
					}
					if (deleteConfirmDialog != null
							&& deleteConfirmDialog.isShowing()) {
						deleteConfirmDialog.dismiss();
					}
				}
				preButtonImage
						.setImageResource(R.drawable.main_pause_pre_state);
				nextButtonImage
						.setImageResource(R.drawable.main_pause_next_state);
				playPauseImage
						.setImageResource(R.drawable.main_bottom_pause_play);
				pauseMenuImage.setVisibility(View.VISIBLE);
				menuLayout.setVisibility(View.VISIBLE);
				break;
			case 1174:// 固件版本
				if (isWaitingResponse) {
					if (!versionDialog.isShowing()
							&& !trafficWarningDialog.isShowing()
							&& !glareShieldDialog.isShowing()
							&& !fogModeDialog.isShowing()
							&& !formatTfDialog.isShowing()
							&& !deleteConfirmDialog.isShowing()) {
						versionDialog.show();
					}
					// The reply carries the firmware version in message.obj. It is shown together
					// with this app's versionName.
					String version = (message.obj).toString();
					versionDialog.setVersion(getString(R.string.str_app_version)+MainActivity.getAppVersionName(MainActivity.this)+"\n\n"+getString(R.string.str_firmware_version)+version);
					Log.e("", "MainActivity的version="+version);
					isWaitingResponse = false;
				}
				break;
			case 1184:// 路况预警

				// The dialog opens only if this reply was requested, it is not already showing,
				// and no other pop-up is open. The request flag is cleared in every case.
				if (isWaitingResponse == true) {
					if (!trafficWarningDialog.isShowing()) {
						if (!versionDialog.isShowing()
								&& !glareShieldDialog.isShowing()
								&& !fogModeDialog.isShowing()
								&& !formatTfDialog.isShowing()
								&& !deleteConfirmDialog.isShowing()) {
							trafficWarningDialog.show();
						}
						Log.e("", "路况预警弹框");
					}
					isWaitingResponse = false;
				}
				break;
			// Shows the spinner and the main bars once until a mode reply clears isLoadingShown.
			// Each showLoading call arms its own 10 s timeout.
			case 88888:
				if (!isLoadingShown) {
					isLoadingShown = true;
					if (isPending) {
					}
					showLoading();
					topRemoteMenuBar.setVisibility(View.VISIBLE);
					bottomMenuBar.setVisibility(View.VISIBLE);
					topLocalMenuBar.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
			return true;
		}

	});

	private Runnable dismissDeleteDialogTask = new Runnable() {
		@Override
		public void run() {
			// Closes the progress dialog only if no completion message set isCommandDone in the
			// meantime.
			if (!isCommandDone) {
				deleteFileDialog.cancel();
			}
		}
	};
	/**
	 * Closes the delete-complete dialog 1 s after it appeared.
	 */
	private Runnable dismissDeleteCompleteTask  = new Runnable() {
		@Override
		public void run() {
			deleteCompleteDialog.cancel();
		}
	};
	private Runnable dismissFormatDialogTask = new Runnable() {
		@Override
		public void run() {
			// Closes the progress dialog only if no completion message set isCommandDone in the
			// meantime.
			if (!isCommandDone) {
				formattingDialog.cancel();
			}
		}
	};
	/**
	 * Closes the format-complete dialog 1 s after it appeared.
	 */
	private Runnable dismissFormatCompleteTask = new Runnable() {
		@Override
		public void run() {
			formatCompleteDialog.cancel();
		}
	};
	private Runnable resetPlayIconTask = new Runnable() {
		@Override
		public void run() {
			playPauseImage
					.setImageResource(R.drawable.main_bottom_pause_play);

		}
	};
	/**
	 * Clearing the flag lets the next 107 reply send the settings requests again.
	 */
	private Runnable resetSettingsRequestedTask = new Runnable() {
		@Override
		public void run() {
			isSettingsRequested = false;
		}
	};


	/**
	 * Called every 500 ms, but it counts only when the wall-clock second has changed, so the
	 * counter advances once per second. For example, recordSeconds = 3725 shows REC:01:02:05.
	 */
	private void updateRecordTime() {
		Time time = new Time();
		time.setToNow();
		int currentSeconds = time.second;
		if (recordSecondTracker == currentSeconds)
			return;
		recordSecondTracker = currentSeconds;
		recordSeconds++;
		int hours = (recordSeconds / 3600);
		int minutes = (recordSeconds % 3600) / 60;
		int seconds = recordSeconds % 60;
		String recTime = "REC:" + String.format("%02d", hours) + ":"
				+ String.format("%02d", minutes) + ":"
				+ String.format("%02d", seconds);
		recordTimeText.setText(recTime);
	}

	/**
	 * Seeding the tracker with the current second keeps the first tick in that same second from
	 * counting.
	 */
	private void resetRecordTime() {
		recordSeconds = 0;
		Time time = new Time();
		time.setToNow();
		recordSecondTracker = time.second;
	}

	private void resetSecondTracker() {
		recordSecondTracker = 0;
	}

	/**
	 * Cancels the previous tick task before scheduling a new one on the shared Timer: first tick
	 * after 500 ms, then every 500 ms.
	 */
	private void startRecordTimer() {
		if (timer != null && recordTimerTask != null) {
			recordTimerTask.cancel();
		}
		recordTimerTask = new RecordTimerTask();
		timer.schedule(recordTimerTask, 500, 500);
	}

	/**
	 * Runs on the Timer thread and only posts to uiHandler, which updates the view on the main
	 * thread.
	 */
	private class RecordTimerTask extends TimerTask {
		@Override
		public void run() {
			uiHandler.sendEmptyMessage(HandlerParams.UPDATE_RECORDTIME);
		}
	}

	/**
	 * isDirectConnect is passed under the key "isLeWei".
	 */
	private void openActivity(Activity activity, Class<?> clz) {
		Intent intent = new Intent(activity, clz);
		intent.putExtra("isLeWei", isDirectConnect);
		startActivity(intent);
	}

	/**
	 * The three layout modes stored in playStatus.
	 */
	public enum PlayStatus {
		STATUS_PREIVEW, STATUS_PLAYBACK, STATUS_MENU
	}

	/**
	 * Any broadcast with the action "finish" closes this activity.
	 */
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("finish".equals(intent.getAction())) {
				Log.i("wifiConnector", "mFinishReceiver:Close wifi, close WifiAP");
				Log.e("#########", "I am " + MainActivity.this.getLocalClassName() + ",now finishing myself...");
				finish();
			}
		}
	};

	private void registerFinishReceiver() {
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("finish");
		registerReceiver(finishReceiver, iFilter);
	}

	/**
	 * Unregisters the two receivers from onCreate; screenReceiver is unregistered separately in
	 * onDestroy.
	 */
	private void unregisterReceivers() {
		unregisterReceiver(finishReceiver);
		unregisterReceiver(wifiStateReceiver);
	}

	/**
	 * Changes the locale of this activity's Resources in place, so later getString and setText
	 * calls with resource ids resolve in that language.
	 */
	private void setAppLocale(Locale locale) {
		Resources resources = getResources();
		Configuration conf = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();
		conf.locale = locale;
		resources.updateConfiguration(conf, dm);
	}



	/**
	 * Sets the main labels and the texts inside the delete and format dialogs. Dialog views are
	 * looked up only when those dialogs exist, and each lookup is null-checked.
	 */
	private void applyDefaultTexts() {
		if (rescanButton != null) {
			rescanButton.setText(R.string.again_scanning);
		}
		playbackText.setText(R.string.playback);
		narText.setText(R.string.nar);
		widText.setText(R.string.wid);
		languageImage.setImageResource(R.drawable.language);
		remoteMenuExitText.setText(R.string.str_menu);
		deleteFileText.setText(R.string.str_delete_current_file);
		tfFormatText.setText(R.string.str_TF_card_format);
		versionNewsText.setText(R.string.str_firmware_version_information);
		exitMenuText.setText(R.string.str_exit_menu);
		if (deleteFileText != null && deleteConfirmDialog != null) {
			Button sure = (Button) deleteConfirmDialog.findViewById(R.id.iv_confirm);
			if (sure != null) {
				sure.setText(R.string.confirm);
			}
			Button cancel = (Button) deleteConfirmDialog.findViewById(R.id.iv_cancel);
			if (cancel != null) {
				cancel.setText(R.string.cancel0);
			}
			TextView deleteNOTE = (TextView) deleteConfirmDialog.findViewById(R.id.textView);
			if (deleteNOTE != null) {
				deleteNOTE.setText(R.string.str_sure_to_delete_the_current_file);
			}
			if (deleteFileDialog != null) {
				TextView deleteFile = (TextView) deleteFileDialog.findViewById(R.id.tv_del_file);
				if (deleteFile != null) {
					deleteFile.setText(R.string.str_deleting_files);
				}
				if (deleteCompleteDialog != null) {
					TextView completeNOTE = (TextView) deleteCompleteDialog.findViewById(R.id.tv_del_file_complete);
					if (completeNOTE != null) {
						completeNOTE.setText(R.string.str_file_deletion);
					}
				}
			}
		}
		if (tfFormatText != null && formatTfDialog != null) {
			Button sure = (Button) formatTfDialog.findViewById(R.id.iv_confirm);
			if (sure != null) {
				sure.setText(R.string.confirm);
			}
			Button cancel = (Button) formatTfDialog.findViewById(R.id.iv_cancel);
			if (cancel != null) {
				cancel.setText(R.string.cancel0);
			}
			TextView formatNOTE = (TextView) formatTfDialog.findViewById(R.id.textView);
			if (formatNOTE != null) {
				formatNOTE.setText(R.string.str_sure_to_fomat_the_TF_card);
			}
			if (formattingDialog != null) {
				TextView formatTF = (TextView) formattingDialog.findViewById(R.id.tv_tf_format);
				if (formatTF != null) {
					formatTF.setText(R.string.str_is_formatted_TF_card);
				}
				if (formatCompleteDialog != null) {
					TextView completeTF = (TextView) formatCompleteDialog.findViewById(R.id.tv_format_tf_complete);
					if (completeTF != null) {
						completeTF.setText(R.string.str_format_the_TF_card);
					}
				}
			}
		}
	}

	/**
	 * These string actions are the values of WifiManager.NETWORK_STATE_CHANGED_ACTION,
	 * WIFI_STATE_CHANGED_ACTION and ConnectivityManager.CONNECTIVITY_ACTION.
	 */
	private void registerWifiReceiver() {
		wifiStateReceiver = new WifiStateReceiver();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("android.net.wifi.STATE_CHANGE");
		iFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		iFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(wifiStateReceiver, iFilter);
	}

	/**
	 * The same relabeling as applyDefaultTexts, using the "1" string set and the chinese icon.
	 * refreshLanguage uses it when the saved choice is "false".
	 */
	private void applyAltTexts1() {
		if (rescanButton != null) {
			rescanButton.setText(R.string.again_scanning1);
		}
		playbackText.setText(R.string.playback);
		narText.setText(R.string.nar);
		widText.setText(R.string.wid);
		languageImage.setImageResource(R.drawable.chinese);
		remoteMenuExitText.setText(R.string.str_menu1);
		deleteFileText.setText(R.string.str_delete_current_file1);
		tfFormatText.setText(R.string.str_TF_card_format1);
		versionNewsText.setText(R.string.str_firmware_version_information1);
		exitMenuText.setText(R.string.str_exit_menu1);
		if (deleteFileText != null && deleteConfirmDialog != null) {
			Button sure = (Button) deleteConfirmDialog.findViewById(R.id.iv_confirm);
			if (sure != null) {
				sure.setText(R.string.confirm1);
			}
			Button cancel = (Button) deleteConfirmDialog.findViewById(R.id.iv_cancel);
			if (cancel != null) {
				cancel.setText(R.string.cancel01);
			}
			TextView deleteNOTE = (TextView) deleteConfirmDialog.findViewById(R.id.textView);
			if (deleteNOTE != null) {
				deleteNOTE.setText(R.string.str_sure_to_delete_the_current_file);
			}
			if (deleteFileDialog != null) {
				TextView deleteFile = (TextView) deleteFileDialog.findViewById(R.id.tv_del_file);
				if (deleteFile != null) {
					deleteFile.setText(R.string.str_deleting_files1);
				}
				if (deleteCompleteDialog != null) {
					TextView completeNOTE = (TextView) deleteCompleteDialog.findViewById(R.id.tv_del_file_complete);
					if (completeNOTE != null) {
						completeNOTE.setText(R.string.str_file_deletion1);
					}
				}
			}
		}
		if (tfFormatText != null && formatTfDialog != null) {
			Button sure = (Button) formatTfDialog.findViewById(R.id.iv_confirm);
			if (sure != null) {
				sure.setText(R.string.confirm1);
			}
			Button cancel = (Button) formatTfDialog.findViewById(R.id.iv_cancel);
			if (cancel != null) {
				cancel.setText(R.string.cancel01);
			}
			TextView formatNOTE = (TextView) formatTfDialog.findViewById(R.id.textView);
			if (formatNOTE != null) {
				formatNOTE.setText(R.string.str_sure_to_fomat_the_TF_card1);
			}
			if (formattingDialog != null) {
				TextView formatTF = (TextView) formattingDialog.findViewById(R.id.tv_tf_format);
				if (formatTF != null) {
					formatTF.setText(R.string.str_is_formatted_TF_card1);
				}
				if (formatCompleteDialog != null) {
					TextView completeTF = (TextView) formatCompleteDialog.findViewById(R.id.tv_format_tf_complete);
					if (completeTF != null) {
						completeTF.setText(R.string.str_format_the_TF_card1);
					}
				}
			}
		}
	}

	/**
	 * The same relabeling, using the "2" string set and the english icon. refreshLanguage uses it
	 * when the saved choice is "true".
	 */
	private void applyAltTexts2() {
		if (rescanButton != null) {
			rescanButton.setText(R.string.again_scanning2);
		}
		playbackText.setText(R.string.playback2);
		narText.setText(R.string.nar2);
		widText.setText(R.string.wid2);
		languageImage.setImageResource(R.drawable.english);
		remoteMenuExitText.setText(R.string.str_menu2);
		deleteFileText.setText(R.string.str_delete_current_file2);
		tfFormatText.setText(R.string.str_TF_card_format2);
		versionNewsText.setText(R.string.str_firmware_version_information2);
		exitMenuText.setText(R.string.str_exit_menu2);
		if (deleteFileText != null && deleteConfirmDialog != null) {
			Button sure = (Button) deleteConfirmDialog.findViewById(R.id.iv_confirm);
			if (sure != null) {
				sure.setText(R.string.confirm2);
			}
			Button cancel = (Button) deleteConfirmDialog.findViewById(R.id.iv_cancel);
			if (cancel != null) {
				cancel.setText(R.string.cancel02);
			}
			TextView deleteNOTE = (TextView) deleteConfirmDialog.findViewById(R.id.textView);
			if (deleteNOTE != null) {
				deleteNOTE.setText(R.string.str_sure_to_delete_the_current_file2);
			}
			if (deleteFileDialog != null) {
				TextView deleteFile = (TextView) deleteFileDialog.findViewById(R.id.tv_del_file);
				if (deleteFile != null) {
					deleteFile.setText(R.string.str_deleting_files2);
				}
				if (deleteCompleteDialog != null) {
					TextView completeNOTE = (TextView) deleteCompleteDialog.findViewById(R.id.tv_del_file_complete);
					if (completeNOTE != null) {
						completeNOTE.setText(R.string.str_file_deletion2);
					}
				}
			}
		}
		if (tfFormatText != null && formatTfDialog != null) {
			Button sure = (Button) formatTfDialog.findViewById(R.id.iv_confirm);
			if (sure != null) {
				sure.setText(R.string.confirm2);
			}
			Button cancel = (Button) formatTfDialog.findViewById(R.id.iv_cancel);
			if (cancel != null) {
				cancel.setText(R.string.cancel02);
			}
			TextView formatNOTE = (TextView) formatTfDialog.findViewById(R.id.textView);
			if (formatNOTE != null) {
				formatNOTE.setText(R.string.str_sure_to_fomat_the_TF_card2);
			}
			if (formattingDialog != null) {
				TextView formatTF = (TextView) formattingDialog.findViewById(R.id.tv_tf_format);
				if (formatTF != null) {
					formatTF.setText(R.string.str_is_formatted_TF_card2);
				}
				if (formatCompleteDialog != null) {
					TextView completeTF = (TextView) formatCompleteDialog.findViewById(R.id.tv_format_tf_complete);
					if (completeTF != null) {
						completeTF.setText(R.string.str_format_the_TF_card2);
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the dialogs first so the relabeling below reaches the new instances. It then reads
	 * the saved language and screen size and sets the menu width, list and labels. With "default",
	 * only the width and list follow the system language.
	 */
	private void refreshLanguage() {
		initDialogs();
		String language = getSharedPreferences("isEnglish", Context.MODE_PRIVATE).getString("isEnglish", "default");
		SharedPreferences sharedPreferences = getSharedPreferences("DisplayMetrics", Context.MODE_PRIVATE);
		screenWidth = sharedPreferences.getInt("screenWidth", 1000);
		screenHeight = sharedPreferences.getInt("screenHeight", 2000);
		Log.e("TAG", "isLanguage :" + language);
		if (menuLayoutParams != null) {
			if (language.equals("default")) {
				Locale locale = getResources().getConfiguration().locale;
				String lang = locale.getLanguage();
				if (lang.endsWith("zh")) {
					menuLayoutParams.width = (int) (screenWidth * 0.22);
					isEnglish = false;
					if (menuAdapter != null) {
						menuAdapter.setItems(getChineseMenuItems());
						menuAdapter.notifyDataSetChanged();
					}
				} else {
					menuLayoutParams.width = (int) (screenWidth * 0.28);
					isEnglish = true;
					if (menuAdapter != null) {
						menuAdapter.setItems(getEnglishMenuItems());
						menuAdapter.notifyDataSetChanged();
					}
				}
			} else if (language.equals("true")) {
				setAppLocale(Locale.ENGLISH);
				isEnglish = true;
				applyAltTexts2();
				menuLayoutParams.width = (int) (screenWidth * 0.28);
				if (menuAdapter != null) {
					menuAdapter.setItems(getEnglishMenuItems());
					menuAdapter.notifyDataSetChanged();
				}
			} else if (language.equals("false")) {
				setAppLocale(Locale.SIMPLIFIED_CHINESE);
				applyAltTexts1();
				isEnglish = false;
				menuLayoutParams.width = (int) (screenWidth * 0.22);
				if (menuAdapter != null) {
					menuAdapter.setItems(getChineseMenuItems());
					menuAdapter.notifyDataSetChanged();
				}
			}
		}
	}

}
