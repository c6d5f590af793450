/*
 * Drives an Android device through a two-stage link to a peer. It turns Wi-Fi on, scans for
 * networks whose SSID starts with a configured prefix, joins the saved network and runs a
 * handshake worker over it; if the handshake returns an AP name, it turns Wi-Fi off, opens a
 * hotspot and waits for a client worker to report the client's IP. All steps run on one Handler:
 * each step posts a delayed message, and dispatchEvent routes it by the current state, which
 * judgeState first re-derives from the radio hardware, the workers and the stored AP info. System
 * Wi-Fi and hotspot broadcasts and the worker callbacks feed messages into that same handler.
 * Progress goes out as integer status codes, and success delivers a map holding the key "IP";
 * start() must run before anything happens, and stop() tears it all down.
 */
package com.calvavik.wificonnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Worker results arrive through the three ConnectListener callbacks, which only store data and
 * post a message, so the actual handling happens on stateHandler's thread.
 */
public class WifiConnectStateMachine implements WifiConnectManager.ConnectListener {

    private static final String TAG = WifiConnectStateMachine.class.getSimpleName();

    //Message Type
    static final int MSG_OPEN_WIFI = 0x501;
    static final int MSG_CLOSE_WIFI = 0x502;
    private static final int MSG_WIFI_SCAN_AVAILABLE = 0x503;
    private static final int MSG_WIFI_CONNECT = 0x504;
    private static final int MSG_AP_CONNECT_RESULT = 0x505;
    private static final int MSG_OPEN_AP = 0x511;
    private static final int MSG_CLOSE_AP = 0x512;
    private static final int MSG_AP_CLIENT_CONNECT = 0x513;

    /**
     * The state values never overlap the message ids, so getStateName prints a message id in hex.
     * triggerStateChange maps each state to the message that drives it forward.
     */
    private static final int WIFI_OPENING = 0x101;
    private static final int WIFI_CLOSING = 0x102;
    private static final int WIFI_SCANNING = 0x103;
    private static final int WIFI_CONNECTING = 0x104;
    private static final int WIFI_SERVER_CONNECTING = 0x105;
    private static final int AP_OPENING = 0x201;
    private static final int AP_CLOSING = 0x202;
    private static final int AP_CONNECTING = 0x203;
    private static final int CONNECT_SUCCESS = 0x301;

    /**
     * These Runnables are submitted to threadPool. judgeState reads their isIdle, isConnected and
     * isFinished flags, so a worker's progress changes the derived state even before its callback
     * fires.
     */
    private final WifiConnectManager.ApServerThread apClientWorker;
    private final WifiConnectManager.WifiConnectThread wifiConnectWorker;
    private WifiHelper wifiController;
    private WifiApHelper apController;
    /**
     * This field is static, so every constructor call replaces the pool for all instances; start()
     * builds a new one if stop() shut it down.
     */
    private static ExecutorService threadPool;

    private long startTime;
    /**
     * Set to true only when a scan finishes in the opening states without finding the saved SSID.
     * Turning Wi-Fi on or off, or MSG_CLOSE_WIFI while opening, clears it.
     */
    private boolean wifiReady = false;

    /**
     * Holds only the scan results whose SSID starts with one of wifiPrefixes. It is rebuilt in
     * place by refreshScanResults, and getScanResults hands out this same list.
     */
    private List<ScanResult> scanResults = new ArrayList<ScanResult>();
    private WifiConnector.ConnectionListener connectionListener;

    /**
     * The wait for a scan result when no SSID is saved; a scan for a saved SSID always waits 5000
     * ms.
     */
    private int timeout = 10000;
    private int errorCode = 0;
    protected Set<String> wifiPrefixes = new HashSet<String>();
    private boolean autoConnect = false;
    protected String wifiSsid = "";
    protected String wifiPassword = "12345678";
    private String apSsid = "";
    /**
     * Wall-clock millis at which the handshake reported an AP name. The AP window closes 40 s
     * after this value, and 0 means no window.
     */
    private long apAvailableTime = 0;
    private String apClientIp = "";
    private boolean directConnectMode = false;

    private long lastConnectTime = 0L;
    private long lastScanTime = 0l;
    private Context context;
    /**
     * When true, a final failure in onError restarts the flow through openWifi, except for error
     * codes 259, 17 and 21.
     */
    private boolean autoRetry = true;
    /**
     * Counts whole-flow retries: the first error re-derives the state and tries again, and the
     * next one reports failure.
     */
    private int retryCount = 0;

    private int wifiConnectTries = 0;
    private int wifiOpenTries = 0;
    private int apOpenTries = 0;
    private boolean reportScan = true;
    /**
     * -1 means not started. Handlers fall to their default branch for it, and judgeState replaces
     * it on the first update.
     */
    private int state = -1;
    private int preState = state;
    /**
     * While false, stateHandler drops every message it receives instead of deferring it, so
     * resume() has to re-drive the current state.
     */
    private boolean running = true;
    private boolean started = false;

    private Handler externalHandler = null;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * object, so that thread must have a Looper. Every message and callback then runs on that
     * thread.
     */
    private Handler stateHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            Log.i(TAG, String.format("handleMessage running:%b, State:0x%03x %s, pre:0x%03x %s, msg:0x%03x",
                    running, state, getStateName(state), preState, getStateName(preState), msg.what));

            // Messages delivered while paused are discarded here, which includes any fallback
            // timeouts that were pending.
            if (running) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // This value is also the status code that start() posts, but here it only logs
                    // the time elapsed since start().
                    case 2049:
                        long time = System.currentTimeMillis() - startTime;
                        System.out.println("执行时间：" + time /1000f + "s");
                        Log.e(TAG, "执行时间" + time /1000f + "s");
                        break;
                    // Posted by triggerRetryConnect. A new scan starts only if the re-derived
                    // state is still opening or scanning and Wi-Fi is on; the other paths only
                    // re-derive without notify, so no further message is posted.
                    case 2065:
                        //准备开始连接
                        updateStateSilently();
                        if (state == WIFI_OPENING || state == WIFI_SCANNING) {
                            if (wifiController.isWifiEnabled()) {
                                startScan();
                            } else {
                                updateStateSilently();
                            }
                        }
                        break;
                    // Posted by triggerRetryAp. In the opening states it resets the join counter
                    // and joins the saved SSID; otherwise updateState(true) posts whatever message
                    // drives the derived state.
                    case 2066:
                        updateStateSilently();
                        if (state == WIFI_OPENING || state == WIFI_SCANNING) {
                            wifiConnectTries = 0;
                            connectWifi();
                        } else {
                            updateState(true);
                        }
                        break;
                    // Posted by restart() when connected. It stops the client worker, zeroes all
                    // counters and closes the AP; the MSG_CLOSE_AP that closeWifiAp posts then
                    // leads to reopening Wi-Fi.
                    case 2067:
                        Log.e(TAG, "reset connect ...");
                        apClientWorker.stop();
                        resetRetryCounters();
                        closeWifiAp();
                        break;
                    default:
                        dispatchEvent(msg.what, msg.arg1, msg.arg2, msg.obj);
                        break;
                }
            }
        }
    };

    private long lastStateChangeTime = 0L;
    private int lastState = 0;

    @Override
    public void onWifiResult(int result, Object data) {
        String apName = null;
        if (result == 0 && data != null && data instanceof String) {
            apName = (String) data;
        }
        if (TextUtils.isEmpty(apName)) {
            clearApInfo();
            triggerEventDelay(MSG_AP_CONNECT_RESULT, 1, 0, data, 100L);
        } else {
            saveApInfo(System.currentTimeMillis(), apName);
            triggerEventDelay(MSG_AP_CONNECT_RESULT, 0, 0, data, 100L);
        }
    }

    @Override
    public void onClientDataResult(int result, Object data) {
        String clientIp = null;
        if (result == 0 && data != null && data instanceof String) {
            clientIp = (String) data;
        }
        if (TextUtils.isEmpty(clientIp)) {
            clearApClientIp();
            triggerEventDelay(MSG_AP_CLIENT_CONNECT, 1, 0, data, 100L);
        } else {
            saveApClientIp(clientIp);
            triggerEventDelay(MSG_AP_CLIENT_CONNECT, 0, 0, data, 100L);
        }
    }

    @Override
    public void onApServerResult(int result, Object data) {
        String clientIp = null;
        if (result == 0 && data != null && data instanceof String) {
            clientIp = (String) data;
        }
        if (TextUtils.isEmpty(clientIp)) {
            clearApClientIp();
            triggerEventDelay(MSG_AP_CLIENT_CONNECT, 1, 0, data, 100L);
        } else {
            saveApClientIp(clientIp);
            triggerEventDelay(MSG_AP_CLIENT_CONNECT, 0, 0, data, 100L);
        }
    }

    //接收广播
    private boolean receiverRegistered = false;
    /**
     * Registered in start() and unregistered in stop(); receiverRegistered keeps both calls from
     * running twice. Each branch only updates the helpers or posts a message, so the state logic
     * stays on the handler.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // EXTRA_RESULTS_UPDATED is false when the scan request produced no fresh results,
                // and the list then holds older ones.
                boolean resultsUpdated = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                Log.d(TAG, "接收到 SCAN_RESULTS_AVAILABLE_ACTION at " + currentTimeString() + ",  completed:" + resultsUpdated);
                if (resultsUpdated) { //扫描结果更新完毕
                    refreshScanResults();
                    triggerEvent(MSG_WIFI_SCAN_AVAILABLE, 0);
                } else { //扫描结果更新失败
                    // After a failed update, the controller cache is refreshed and the filtered
                    // list emptied. With a saved SSID, the scan event is re-posted after 5 s with
                    // arg2 1 and the method returns before the size log; that arg2 makes
                    // handleWifiOpening only report status 2064 instead of clearing the SSID.
                    wifiController.updateScanResults();
                    scanResults.clear();
                    if (reportScan) {
                        if (!TextUtils.isEmpty(wifiSsid)) {
                            triggerEventDelay(MSG_WIFI_SCAN_AVAILABLE, 0, 1, null, 5000L);
                            return;
                        } else if (WIFI_OPENING == state || WIFI_SCANNING == state) {
                            postStatusChanged(2064);
                        }
                    }
                }
                // Logs the size of the controller's unfiltered list, not scanResults.
                List<ScanResult> wifiList = wifiController.getScanResults();
                Log.d(TAG, "WifiList.size()===" + wifiList.size());
            } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // A missing extra yields 0, which equals WIFI_STATE_DISABLING, so it falls into
                // the ignored cases.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLING:
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        break;
                    // Both the disabled and enabled cases reset the readiness flags and post the
                    // matching message after 1 s. Because triggerEventDelay drops any pending
                    // message with the same id, a burst of broadcasts collapses to one event.
                    case WifiManager.WIFI_STATE_DISABLED:
                        Log.e(TAG, "Wifi已关闭  " + currentTimeString());
                        wifiReady = false;
                        lastScanTime = 0L;
                        triggerEvent(MSG_CLOSE_WIFI, 1000L);
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        Log.e(TAG, "WiFi已启用  " + currentTimeString());
                        wifiReady = false;
                        lastScanTime = 0L;
                        triggerEvent(MSG_OPEN_WIFI, 1000L);
                        break;
                }
                // The controller gets every Wi-Fi state, including the ignored ones, after the
                // switch.
                wifiController.setConnectState(wifiState);
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
                WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                Log.i(TAG, "BD: NETWORK_STATE_CHANGED_ACTION - connected:"
                        + (networkInfo != null ? networkInfo.isConnected() : null) + ", bssid:" + bssid
                        + ", wifiInfo - " + (wifiInfo == null ? "null" :
                        ("bssid:" + wifiInfo.getBSSID() + "; " + wifiInfo.getSSID() + "; " + wifiInfo.getRssi())));

                // Only a connection to the saved SSID moves the flow on. getSSID returns the name
                // in double quotes when it decodes as UTF-8, which is why the saved SSID is
                // compared in its quoteSsid form.
                if (networkInfo != null && networkInfo.isConnected()) {
                    if (wifiInfo != null && TextUtils.equals(WifiHelper.quoteSsid(wifiSsid), wifiInfo.getSSID())) {
                        triggerEvent(MSG_WIFI_CONNECT, 200);
                        Log.e(TAG, "OK connecting to " + wifiSsid);
                    }
                }
                wifiController.updateNetworkInfo(networkInfo, wifiInfo);
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            } else if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                // The hotspot broadcast and its "wifi_state" extra are referenced by string. A
                // missing extra yields 0, which matches none of the cases in onApStateChanged.
                int apState = intent.getIntExtra("wifi_state", 0);
                onApStateChanged(apState);
            }
        }
    };

    /**
     * @param context any context; its application context is kept
     */
    protected WifiConnectStateMachine(Context context) {
        // The application context is kept because it outlives any Activity and is what the
        // receiver registration and the broadcasts use.
        this.context = context.getApplicationContext();
        // connectWorkers must be assigned before the two workers, since an inner-class instance is
        // created through its outer instance, and a null outer instance throws.
        connectWorkers = new WifiConnectManager(this.context, this);
        threadPool = Executors.newCachedThreadPool();

        apClientWorker = connectWorkers.new ApServerThread();
        wifiConnectWorker = connectWorkers.new WifiConnectThread();
        
        wifiController = new WifiHelper(this.context);
        apController = new WifiApHelper(this.context);

        scanResults = new ArrayList<ScanResult>();

        for (String prefix : Constant.WIFI_PREX) {
            wifiPrefixes.add(prefix);
        }
        SharedPreferences prefs = getPrefs();
        // The saved SSID and password are restored only when auto connect was stored as true;
        // otherwise wifiSsid stays empty and the flow starts by scanning.
        this.autoConnect = prefs.getBoolean("wc_wifi_auto_connect", false);
        if (this.autoConnect) {
            this.wifiSsid = prefs.getString("wc_wifi_ssid", "");
            this.wifiPassword = prefs.getString("wc_wifi_pw", "12345678");
        }

        // The AP name and timestamp are restored regardless, so a window opened shortly before the
        // object was rebuilt can still count as pending in judgeState.
        this.apSsid = prefs.getString("wc_ap_ssid", "");
        this.apAvailableTime = getPrefs().getLong("wc_ap_available", 0L);
    }


    /**
     * The second and third parameters carry msg.arg1 and msg.arg2. The state
     * is re-derived first so the handler matches current hardware. An unhandled event makes the
     * state be re-derived and its event rescheduled.
     */
    private void dispatchEvent(int event, int arg1, int arg2, Object extra) {
        updateStateSilently();

        Log.i(TAG, String.format("onEvent - state:0x%03x|%s, event:0x%03x, arg1:%d, arg2:%d, extra:", this.state,
                getStateName(this.state), event, arg1, arg2) + extra);

        boolean handled = false;
        // Scanning shares the opening handler, because a scan result is consumed in either state.
        switch (this.state) {
            case WIFI_OPENING:
                handled = handleWifiOpening(event, arg1, arg2, extra);
                break;
            case WIFI_SCANNING:
                handled = handleWifiOpening(event, arg1, arg2, extra);
                break;
            case WIFI_CLOSING:
                handled = handleWifiClosing(event, arg1, arg2, extra);
                break;
            case AP_OPENING:
                handled = handleApOpening(event, arg1, arg2, extra);
                break;
            case AP_CLOSING:
                handled = handleApClosing(event, arg1, arg2, extra);
                break;
            case WIFI_CONNECTING:
                handled = handleWifiConnecting(event, arg1, arg2, extra);
                break;
            case WIFI_SERVER_CONNECTING:
                handled = handleWifiServerConnecting(event, arg1, arg2, extra);
                break;
            case AP_CONNECTING:
                handled = handleApClientConnecting(event, arg1, arg2, extra);
                break;
            case CONNECT_SUCCESS:
                handled = handleConnectSuccess(event, arg1, arg2, extra);
                break;
            default:
                break;
        }

        // An unhandled event is not retried as it is: updateState(true) posts the driving message
        // of the re-derived state instead, 500 or 1000 ms later.
        if (!handled) {
            Log.e(TAG, String.format("onEvent 状态可能错误 - state;0x%03x %s", this.state, getStateName(this.state)));
            updateState(true);
        }
    }

    /**
     * On MSG_CLOSE_WIFI with Wi-Fi already off, the AP is opened. With Wi-Fi still on, one more
     * try goes through openWifiAp, which calls closeWifi again; the second failure resets the
     * counter and raises error 19. apOpenTries is shared with the AP-opening retry.
     */
    private boolean handleWifiClosing(int event, int arg1, int arg2, Object extra) {
        boolean handled = true;
        switch (event) {
            case MSG_CLOSE_WIFI:
                if (!wifiController.isWifiEnabled()) {
                    openWifiAp();
                } else {
                    Log.w(TAG, "open AP (close wifi) try:" + apOpenTries);
                    if (apOpenTries < 1) {
                        apOpenTries++;
                        openWifiAp();
                    } else {
                        apOpenTries = 0;
                        onError(19);
                    }
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Handles both WIFI_OPENING and WIFI_SCANNING. A retry counter allows one extra openWifi
     * before error 17.
     */
    private boolean handleWifiOpening(int event, int arg1, int arg2, Object extra) {
        boolean handled = true;
        switch (event) {
            case MSG_OPEN_WIFI:
                // Once Wi-Fi is on, the path depends on whether an SSID is saved: with none it
                // scans, otherwise it joins directly without scanning.
                if (wifiController.isWifiEnabled()) {
                    wifiOpenTries = 0;
                    if (TextUtils.isEmpty(wifiSsid)) {
                        startScan();
                    } else {
                        connectWifi();
                    }
                } else {
                    Log.d(TAG, "open wifi try:" + wifiOpenTries);
                    if (wifiOpenTries < 1) {
                        wifiOpenTries++;
                        openWifi();
                    } else {
                        onError(17);
                    }
                }
                break;
            case MSG_CLOSE_WIFI:
                // left unhandled, so the state gets re-evaluated
                this.lastScanTime = 0;
                this.wifiReady = false;
                handled = false;
                break;
            // arg1 is 0 from the broadcast or a state trigger, 1 when startScan was refused, and 2
            // from the scan timeout fallback. A non-zero arg1 with an empty filtered list becomes
            // error 21; for example, a 10 s timeout with no prefix match gives onError(21).
            case MSG_WIFI_SCAN_AVAILABLE:
                //扫描结果可用
                refreshScanResults();
                if (arg1 == 0 || !scanResults.isEmpty()) {
                    if (isCurrentSsidAvailable()) {
                        connectWifi();
                    } else {
                        // arg2 1 comes only from the receiver's retry after a failed update. In
                        // that case the handler just reports status 2064 and leaves the saved SSID
                        // and the ready flag alone.
                        if (arg2 == 1) {
                            if (reportScan) {
                                postStatusChanged(2064);
                            }
                        } else {
                            this.wifiReady = true;
                            if (!TextUtils.isEmpty(wifiSsid)) { //保存过指定wifi
                                if (isSsidAvailable(wifiSsid)) { //系统扫描可查询保存的SSID
                                    Log.w(TAG, "auto connect the wifi available: " + wifiSsid);
                                    connectWifi();
                                    break;
                                }
                                // A saved SSID that the scan cannot see is forgotten and persisted
                                // as empty, with auto connect off, so the next round scans instead
                                // of joining.
                                clearWifiConfig();
                                Log.w(TAG, "reset the wifi not available: " + wifiSsid);
                            }
                            postStatusChanged(2065);
                        }
                    }
                } else {
                    onError(21);
                }
                break;
            // The AP can finish closing after the state has already moved on to opening Wi-Fi, so
            // its close event is still processed here.
            case MSG_CLOSE_AP:
                handled = handleApClosing(event, arg1, arg2, extra);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * handled starts false, so a connected link whose handshake worker is still running, or an
     * unconnected link with no saved SSID, leads to a re-derived state.
     */
    private boolean handleWifiConnecting(int event, int arg1, int arg2, Object extra) {
        boolean handled = false;
        switch (event) {
            case MSG_WIFI_CONNECT:
                // In direct mode, a link to the saved SSID completes the flow once the controller
                // reports a server IP, and error 22 is raised if it does not. Otherwise the
                // handshake worker is started only if it is not already running, and the state
                // moves to WIFI_SERVER_CONNECTING before the worker is submitted.
                if (this.wifiController.isConnectedTo(wifiSsid)) {
                    if (directConnectMode) { //连接wifi成功
                        if (!tryConnectApClient()) {
                            onError(22);
                        } else {
                            handled = true;
                        }
                    } else {

                        if (wifiConnectWorker.isFinished()) {
                            wifiConnectTries = 0; // 连上了wifi，重置重连wifi的计数
                            setState(WIFI_SERVER_CONNECTING);
                            threadPool.execute(wifiConnectWorker);
                            postStatusChanged(2066);
                            handled = true;
                        }
                    }
                } else if (!TextUtils.isEmpty(wifiSsid)) {
                    if (SystemClock.elapsedRealtime() - lastConnectTime > 10000L) {
                    }
                    // Not connected: if the SSID has left the scan list, it is forgotten and a new
                    // scan starts. If it is still visible, the current link is dropped and the
                    // join is tried once more; a second miss raises error 22.
                    Log.w(TAG, "connect wifi try:" + wifiConnectTries);
                    handled = true;
                    if (!isSsidAvailable(wifiSsid)) {
                        Log.w(TAG, "the wifi connecting is not available: " + wifiSsid);
                        clearWifiConfig();
                        startScan();
                    } else {
                        if (wifiConnectTries < 1) { //第一次重新连接
                            wifiConnectTries++;
                            Log.e(TAG, "准备重连wifi");
                            if (wifiController.isWifiConnected()) {
                                wifiController.disconnect();
                            }
                            connectWifi();
                        } else {
                            onError(22);
                        }
                    }
                }
                break;
            case MSG_AP_CONNECT_RESULT:
                // A failed handshake has no AP window, so the state was re-derived to this one.
                handled = handleWifiServerConnecting(event, arg1, arg2, extra);
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * If the handshake worker is still running, the event is absorbed with handled still true, and
     * a later callback re-posts it. With arg1 0 the AP is opened only while the AP window is
     * pending, and a window too short for that leaves the event unhandled. A non-zero arg1 raises
     * error 24.
     */
    private boolean handleWifiServerConnecting(int event, int arg1, int arg2, Object extra) {
        boolean handled = true;
        switch (event) {
            case MSG_AP_CONNECT_RESULT:
                if (wifiConnectWorker.isFinished()) {
                    if (arg1 == 0) {
                        if (isApConnectPending()) {
                            openWifiAp();
                        } else {
                            handled = false;
                        }
                    } else {
                        onError(24);
                    }
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * MSG_CLOSE_WIFI runs the closing logic, which opens the AP or retries, and then reports
     * unhandled so that dispatchEvent also re-derives and re-drives the state.
     */
    private boolean handleApOpening(int event, int arg1, int arg2, Object extra) {
        boolean handled = true;
        switch (event) {
            case MSG_CLOSE_WIFI:
                handleWifiClosing(event, arg1, arg2, extra);
                handled = false;
                break;
            case MSG_OPEN_AP:
                // Once the AP is up, the counter is reset and the client wait starts through
                // tryConnectAp. Otherwise openWifiAp is called one more time, and the next miss
                // resets the counter and raises error 257.
                if (apController.isApActive()) {
                    apOpenTries = 0;
                    tryConnectAp();
                } else {
                    Log.w(TAG, "open AP try:" + apOpenTries);
                    if (apOpenTries < 1) {//第一次失败重连
                        apOpenTries++;
                        openWifiAp();
                    } else {
                        apOpenTries = 0;
                        onError(257);
                    }
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    private boolean handleApClientConnecting(int event, int arg1, int arg2, Object extra) {
        boolean handled = true;
        switch (event) {
            case MSG_AP_CLIENT_CONNECT:
                // Success needs both the worker's connected flag and a client IP stored by one of
                // the callbacks. A busy worker is left alone, because its own callback will post
                // this event again.
                if (apClientWorker.isConnected() && !TextUtils.isEmpty(apClientIp)) {
                    onConnected(apClientIp);
                } else {
                    if (apClientWorker.isIdle()) {
                        tryConnectAp();
                    } else {
                        Log.e(TAG, "onApClientConnectingState when mWifiClientThread running");
                    }
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Does nothing while the worker is busy. Otherwise the worker is started only if the AP is
     * active and more than 10 s of the 40 s window remain. For example, with the AP name reported
     * at T, T+25 s leaves 15000 ms and starts the worker, while T+31 s leaves 9000 ms, clears the
     * AP info and raises error 261.
     */
    private boolean tryConnectAp() {
        boolean tried = true;
        if (apClientWorker.isIdle()) {
            if (apController.isApActive() && isApWithinTimeout(10000)) {
                Log.e(TAG, "可直接连接AP");
                setState(AP_CONNECTING);
                threadPool.execute(apClientWorker);
            } else {
                Log.e(TAG, "热点等待设备连接超时 - 重跑流程 - 关闭AP，重连WIFI");
                clearApInfo();
                onError(261);
            }
        }
        return tried;
    }

    /**
     * After success, MSG_OPEN_WIFI and MSG_CLOSE_AP are still handled so a restart can proceed. In
     * direct mode a client event closes the AP instead of checking the client.
     */
    private boolean handleConnectSuccess(int event, int arg1, int arg2, Object extra) {
        boolean handled = true;
        switch (event) {
            case MSG_OPEN_WIFI:
                handled = handleWifiOpening(event, arg1, arg2, extra);
                break;
            case MSG_CLOSE_AP:
                handled = handleApClosing(event, arg1, arg2, extra);
                break;
            case MSG_AP_CLIENT_CONNECT:
                if (directConnectMode) {
                    closeWifiAp();
                    break;
                }
                handled = handleApClientConnecting(event, arg1, arg2, extra);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * With the AP off, the AP info is cleared and Wi-Fi is opened. With it still on, openWifi is
     * called once more, which closes the AP again because it is active, and the next miss raises
     * error 259. wifiOpenTries is shared with the Wi-Fi opening retry.
     */
    private boolean handleApClosing(int event, int arg1, int arg2, Object extra) {
        boolean handled = true;
        switch (event) {
            case MSG_CLOSE_AP:
                if (!apController.isApActive()) {
                    clearApInfo();
                    openWifi();
                } else {
                    Log.d(TAG, "open wifi (close ap) try:" + wifiOpenTries);
                    if (wifiOpenTries < 1) {
                        wifiOpenTries++;
                        openWifi();
                    } else {
                        onError(259);
                    }
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Two-tier retry. The first error zeroes the per-step counters and re-drives the re-derived
     * state. A later error forgets the saved SSID, calls onFailure with the code, posts the mapped
     * status and then 2129, and restarts through openWifi unless retries are off or the code is
     * 259, 17 or 21. For example, error 22 twice gives onFailure(22), statuses 2056 and 2129, then
     * openWifi.
     */
    private void onError(int code) {
        Log.e(TAG, String.format("onError: 0x%03x", code));
        this.errorCode = code;
        Log.d(TAG, "entire try:" + retryCount);
        boolean stop = retryCount >= 1;
        if (stop) {
            clearWifiConfig();
            retryCount = 0;
            if (connectionListener != null) {
                connectionListener.onFailure(errorCode);
            }
            dispatchErrorAction();
            postStatusChanged(2129);
            // 关闭AP， 重连WIFI
            if (autoRetry
                    && code != 259
                    && code != 17
                    && code != 21) {
                Log.e(TAG, " 重跑流程 - 关闭AP，重连WIFI");
                openWifi();
            }
        } else {
            retryCount++;
            wifiConnectTries = 0;
            wifiOpenTries = 0;
            apOpenTries = 0;
            updateState(true);
        }
    }


    /**
     * Maps each error code to the status code posted before 2129; a code with no case posts
     * nothing extra.
     */
    private void dispatchErrorAction() {
        switch (errorCode) {
            case 17:
                postStatusChanged(2052);
                break;
            case 19:
                postStatusChanged(2081);
                break;
            case 21:
                postStatusChanged(2065);
                break;
            case 22:
                postStatusChanged(2056);
                break;
            case 24:
                postStatusChanged(2067);
                break;
            case 257:
                postStatusChanged(2070);
                break;
            case 259:
                postStatusChanged(2083);
                break;
            case 261:
                postStatusChanged(2073);
                break;
            default:
                break;
        }
    }


    /**
     * Falls back to a hex string, which is also what the message ids get when triggerEventDelay
     * logs them through this method.
     */
    private String getStateName(int state) {
        String stateName = String.format("0x%03x", state);
        switch (state) {
            case WIFI_OPENING:
                stateName = "WIFI_OPENING";
                break;
            case WIFI_CLOSING:
                stateName = "WIFI_CLOSING";
                break;
            case WIFI_SCANNING:
                stateName = "WIFI_SCANNING";
                break;
            case WIFI_CONNECTING:
                stateName = "WIFI_CONNECTING";
                break;
            case WIFI_SERVER_CONNECTING:
                stateName = "WIFI_SERVER_CONNECTING";
                break;
            case AP_CLOSING:
                stateName = "AP_CLOSING";
                break;
            case AP_OPENING:
                stateName = "AP_OPENING";
                break;
            case AP_CONNECTING:
                stateName = "AP_CLIENT_CONNECTING";
                break;
            case CONNECT_SUCCESS:
                stateName = "CONNECT_SUCCESS";
                break;
            default:
                break;
        }
        return stateName;
    }


    private boolean updateStateSilently() {
        return updateState(false);
    }

    /**
     * With isNotify, the driving message is posted even when the state is unchanged; that is how a
     * stalled state is pushed forward. The return value only says whether the state changed.
     */
    private boolean updateState(boolean isNotify) {
        int newState = judgeState();
        boolean updated = (newState != state);
        if (updated) {
            setState(newState);
        }
        if (isNotify) {
            triggerStateChange();
        }
        Log.e(TAG, String.format("----- updateState updated:%b. state:0x%03x %s, toTrigger:%b -----", updated, newState, getStateName(state), isNotify));
        return updated;
    }

    /**
     * AP_CONNECTING and CONNECT_SUCCESS both re-check the client, and state -1 maps to no event.
     * The delay is 500 ms, or 1000 ms if the same state was triggered less than 1 s earlier; for
     * example, WIFI_OPENING triggered at 0 ms and again at 600 ms gets 1000 ms the second time.
     */
    private boolean triggerStateChange() {
        int event = 0;
        boolean triggered = true;
        switch (this.state) {
            case WIFI_OPENING:
                event = MSG_OPEN_WIFI;
                break;
            case WIFI_CLOSING:
                event = MSG_CLOSE_WIFI;
                break;
            case WIFI_SCANNING:
                event = MSG_WIFI_SCAN_AVAILABLE;
                break;
            case WIFI_CONNECTING:
                event = MSG_WIFI_CONNECT;
                break;
            case WIFI_SERVER_CONNECTING:
                event = MSG_AP_CONNECT_RESULT;
                break;
            case AP_OPENING:
                event = MSG_OPEN_AP;
                break;
            case AP_CLOSING:
                event = MSG_CLOSE_AP;
                break;
            case AP_CONNECTING:
            case CONNECT_SUCCESS:
                event = MSG_AP_CLIENT_CONNECT;
                break;
            default:
                break;
        }
        if (event > 0) {
            long delay = 500;
            //1秒内没有切换状态
            if (this.lastState == this.state
                    && SystemClock.elapsedRealtime() - lastStateChangeTime < 1000) {
                delay = 1000;
            }
            this.lastState = this.state;
            this.lastStateChangeTime = SystemClock.elapsedRealtime();
            triggerEventDelay(event, 0, 0, null, delay);
            Log.e(TAG, String.format("changedStateTrigger done -->> state:0x%03x %s, event:0x%03x, delay:%d", this.state, getStateName(this.state), event, delay));
        } else {
            Log.d(TAG, String.format("--- changedStateTrigger end state:0x%03x %s, event:0x%03x ---", this.state, getStateName(this.state), event));
            triggered = false;
        }
        return triggered;
    }

    /**
     * Recomputes the state from whether the AP is active, whether Wi-Fi is on and joined to the
     * saved SSID, the worker flags, the client IP and the AP window. The current state is kept
     * wherever a transition it started is still in progress. Outside direct mode every branch
     * overwrites the initial value.
     */
    private int judgeState() {

        int newState = AP_OPENING;

        if (directConnectMode) {
            newState = judgeStateDirect();
        } else {
            // AP up, worker idle and no client IP: the opening and closing states are kept while
            // they finish. Otherwise the result is AP_OPENING if the window is still pending, or
            // AP_CLOSING to tear the AP down.
            if (apController.isApActive()) { //热点打开状态
                if (apClientWorker.isIdle()) {
                    if (TextUtils.isEmpty(apClientIp)) {
                        if (WIFI_OPENING != this.state
                                && AP_OPENING != this.state
                                && AP_CLOSING != this.state) {
                            if (!isApConnectPending()) {
                                newState = AP_CLOSING;
                            } else {
                                newState = AP_OPENING;
                            }
                        } else {
                            newState = this.state;
                        }
                    } else {
                        if (CONNECT_SUCCESS != this.state
                                && AP_CONNECTING != this.state) {
                            newState = AP_CONNECTING;
                        } else {
                            newState = this.state;
                        }
                    }
                } else {
                    // With the worker busy, AP_CONNECTING is kept even if the worker already
                    // reports a connection, because CONNECT_SUCCESS from the waiting state is set
                    // by onConnected.
                    if (AP_CONNECTING == this.state) { // 已经打开AP，正在等待客户接入
                        newState = AP_CONNECTING;
                    } else if (apClientWorker.isConnected()) {
                        newState = CONNECT_SUCCESS;
                    } else {
                        newState = AP_CONNECTING;
                    }
                }
            } else { //热点关闭状态
                if (wifiController.isWifiEnabled()) { //wifi是打开状态
                    // Joined to the saved SSID: a running handshake means WIFI_SERVER_CONNECTING.
                    // A finished one with a pending window also means WIFI_SERVER_CONNECTING, but
                    // AP_OPENING is kept while Wi-Fi is being turned off; with no window the
                    // result is WIFI_CONNECTING, whose handler decides the next step.
                    if (wifiController.isConnectedTo(wifiSsid)) { // 是否连上wifi
                        if (wifiConnectWorker.isFinished()) { //socket连接已结束
                            if (isApConnectPending()) {
                                if (AP_OPENING != this.state
                                        && WIFI_SERVER_CONNECTING != this.state) {
                                    newState = WIFI_SERVER_CONNECTING;
                                } else {
                                    newState = this.state;
                                }
                            } else {
                                newState = WIFI_CONNECTING;
                            }
                        } else {
                            newState = WIFI_SERVER_CONNECTING;
                        }
                    } else {
                        // Not joined: AP_OPENING is kept while a pending window is being acted on.
                        // Scanning is kept only while filtered results exist, and connecting only
                        // while an SSID is saved; every other case restarts at WIFI_OPENING.
                        if (isApConnectPending() && AP_OPENING == this.state) {
                            newState = AP_OPENING;
                        } else { //未连上wifi
                            if (WIFI_OPENING == this.state) {
                                newState = this.state;
                            } else if (WIFI_SCANNING == this.state) {
                                refreshScanResults();
                                if (!scanResults.isEmpty()) { //扫描结果存在
                                    newState = this.state;
                                } else {
                                    newState = WIFI_OPENING;
                                }
                            } else if (TextUtils.isEmpty(wifiSsid) || WIFI_CONNECTING != this.state) {//未记录到wifi的ssid
                                newState = WIFI_OPENING;
                            } else {
                                newState = WIFI_CONNECTING;
                            }
                        }
                    }
                } else {
                    //wifi关闭状态
                    if (AP_OPENING == this.state
                            || WIFI_OPENING == this.state
                            || AP_CLOSING == this.state
                            || WIFI_CLOSING == this.state
                            || WIFI_SERVER_CONNECTING == this.state) {
                        newState = this.state;
                    } else {
                        if (isApConnectPending()) {
                            newState = WIFI_CLOSING;
                        } else {
                            newState = AP_CLOSING;
                        }
                    }
                }
            }
            Log.e(TAG, "*** judgeState: " + getStateName(this.state) + " -> " + getStateName(newState) + " ***");
        }
        return newState;
    }

    /**
     * Direct mode has no handshake and no AP wait. An active AP gives AP_CLOSING so it gets shut.
     * Wi-Fi off gives WIFI_OPENING. A joined link stays CONNECT_SUCCESS, or otherwise falls to the
     * default WIFI_CONNECTING, whose handler reads the server IP.
     */
    private int judgeStateDirect() {

        int newState = WIFI_CONNECTING;
        if (this.apController.isApActive()) {
            newState = AP_CLOSING;
        } else {
            if (this.wifiController.isWifiEnabled()) {
                if (this.wifiController.isConnectedTo(this.wifiSsid)) {
                    if (CONNECT_SUCCESS == this.state) {
                        newState = this.state;
                    }
                } else {
                    // not connected
                    if (WIFI_OPENING == this.state) {
                        newState = this.state;
                    } else if (WIFI_SCANNING == this.state) {
                        refreshScanResults();
                        if (!scanResults.isEmpty()) {
                            newState = this.state;
                        } else {
                            newState = WIFI_OPENING; // standby for scan result
                        }
                    } else if (TextUtils.isEmpty(this.wifiSsid) || (WIFI_CONNECTING != this.state)) {
                        newState = WIFI_OPENING;
                    }
                }
            } else {
                newState = WIFI_OPENING;
            }
        }
        Log.e(TAG, "*** judgeStateDC: " + getStateName(this.state) + " -> " + getStateName(newState) + " ***");
        return newState;
    }

    /**
     * Only records the change; it posts nothing, so each caller posts its own follow-up message.
     * preState is kept for logging.
     */
    private int setState(int state) {
        this.preState = this.state;
        this.state = state;
        Log.e(TAG, "state set: " + getStateName(this.state));
        return this.preState;
    }

    /**
     * A set external Handler receives the bare code as msg.what; without one, the code goes out as
     * a broadcast with the "state" int extra.
     */
    private void postStatusChanged(int status) {
        Log.i(TAG, String.format("postStatusChanged: 0x%03x", status));
        if (externalHandler != null) {
            externalHandler.sendEmptyMessage(status);
        } else {
            Intent intent = new Intent("com.calvavik.wifi.connect.state_changed_action");
            intent.putExtra("state", status);
            context.sendBroadcast(intent);
        }
    }

    private WifiConnectManager connectWorkers;

    /**
     * With the AP active, it closes the AP first, and the MSG_CLOSE_AP handler calls back here
     * once the AP is down. Otherwise MSG_OPEN_WIFI is posted after 100 ms if Wi-Fi is already on,
     * or after 5 s once the enable call is made. arg1 is 1 if the call was refused and 2 if it was
     * accepted, but the handler checks isWifiEnabled instead of arg1.
     */
    private boolean openWifi() {
        boolean delivered = apController.isApActive();
        if (delivered) {
            delivered = closeWifiAp();
        } else {
            setState(WIFI_OPENING);
            postStatusChanged(2050);
            if (this.wifiController.isWifiEnabled()) {
                triggerEventDelay(MSG_OPEN_WIFI, 0, 0, null, 100);
            } else {
                if (!this.wifiController.openWifi()) {
                    triggerEventDelay(MSG_OPEN_WIFI, 1, 0, null, 5000L);
                } else {
                    triggerEventDelay(MSG_OPEN_WIFI, 2, 0, null, 5000L);
                }
            }
            delivered = true;
        }
        return delivered;
    }

    private boolean startScan() {
        // Without a saved SSID the configurable timeout applies, 10000 ms by default; a search for
        // a saved SSID waits 5000 ms.
        return startScanWithTimeout(TextUtils.isEmpty(wifiSsid) ? this.timeout : 5000);
    }

    /**
     * The arg1 2 message is a fallback. When the results broadcast posts its own scan event first,
     * that event replaces the fallback, because posting removes pending messages with the same id.
     * A refused scan posts arg1 1 after 100 ms, which becomes error 21 unless the filtered list is
     * non-empty. A timeout of 0 or less posts no fallback.
     */
    private boolean startScanWithTimeout(int timeout) {
        boolean delivered = false;
        lastScanTime = SystemClock.elapsedRealtime();
        setState(WIFI_SCANNING);
        postStatusChanged(2057);
        if (wifiController.startScan()) {
            delivered = true;
            if (timeout > 0) {
                triggerEventDelay(MSG_WIFI_SCAN_AVAILABLE, 2, 0, null, timeout);
            }
        } else {
            triggerEventDelay(MSG_WIFI_SCAN_AVAILABLE, 1, 0, null, 100L);
        }
        return delivered;
    }

    /**
     * Rebuilds the filtered list from the controller's refreshed results. A result is added once
     * for each prefix it matches, so overlapping prefixes such as "ab" and "abc" add it twice, and
     * an empty prefix set leaves the list empty.
     */
    private void refreshScanResults() {
        scanResults.clear();
        List<ScanResult> currentScanResults = wifiController.updateScanResults();
        if (currentScanResults != null) {
            for (ScanResult scanResult : currentScanResults) {
                Log.i(TAG, "scan wifi ssid: " + scanResult.SSID);
                for (String prefix : wifiPrefixes) {
                    if (scanResult.SSID.startsWith(prefix)) {
                        scanResults.add(scanResult);
                    }
                }
            }
        }
    }

    private boolean isCurrentSsidAvailable() {
        boolean available = isSsidAvailable(wifiSsid);
        Log.i(TAG, "wifi ssid:" + wifiSsid + " available: " + available);
        return available;
    }

    /**
     * The state is set before posting, so judgeState keeps WIFI_CONNECTING while the link is
     * coming up. If already connected, the check runs after 100 ms; otherwise it runs after 5 s
     * when the join call failed, or after 10 s.
     */
    private boolean connectWifi() {
        Log.i(TAG, "connectWifi:" + this.wifiSsid);
        setState(WIFI_CONNECTING);
        boolean delivered = false;
        postStatusChanged(2054);
        if (this.wifiController.isConnectedTo(this.wifiSsid)) {
            delivered = true;
            triggerEvent(MSG_WIFI_CONNECT, 100L);
        } else {
            // arg1 marks whether the join call was refused (1, re-check after 5 s) or accepted (2,
            // re-check after 10 s); the handler checks the link itself.
            if (!this.wifiController.connectWifi(this.wifiSsid, this.wifiPassword)) { //未连接wifi
                triggerEventDelay(MSG_WIFI_CONNECT, 1, 0, null, 5000L);
            } else {
                triggerEventDelay(MSG_WIFI_CONNECT, 2, 0, null, 10000L);
            }
            delivered = true;
            this.lastConnectTime = SystemClock.elapsedRealtime();
        }
        return delivered;

    }

    /**
     * Mirrors openWifi: MSG_CLOSE_WIFI is posted in every branch, and the handler checks the real
     * radio state. The result is false only when the disable call is refused.
     */
    private boolean closeWifi() {
        setState(WIFI_CLOSING);
        postStatusChanged(2080);
        boolean success = false;
        if (!wifiController.isWifiEnabled()) {
            success = true;
            triggerEvent(MSG_CLOSE_WIFI, 100);
        } else if (!wifiController.closeWifi()) {
            success = false;
            triggerEventDelay(MSG_CLOSE_WIFI, 1, 0, null, 5000L);
            Log.e(TAG, "关闭Wifi失败.......");
        } else {
            success = true;
            triggerEventDelay(MSG_CLOSE_WIFI, 2, 0, null, 5000L);
        }
        return success;
    }

    /**
     * The hotspot cannot be opened with Wi-Fi on, so closeWifi runs first, and handleWifiClosing
     * calls back here once Wi-Fi is off. The AP is opened under the name from the handshake.
     */
    private boolean openWifiAp() {
        boolean delivered = false;
        if (wifiController.isWifiEnabled()) {
            delivered = closeWifi();
        } else {
            Log.i(TAG, "openWifiAp, AP state:" + apController.getWifiApState());
            setState(AP_OPENING);
            postStatusChanged(2068);
            if (apController.isApActive()) {
                delivered = true;
                triggerEvent(MSG_OPEN_AP, 100);
            } else {
                if (!apController.openWifiAp(apSsid)) {
                    delivered = false;
                    triggerEventDelay(MSG_OPEN_AP, 1, 0, null, 5000L);
                    Log.e(TAG, "打开AP失败.......");
                } else {
                    delivered = true;
                    triggerEventDelay(MSG_OPEN_AP, 2, 0, null, 5000L);
                }
            }
        }
        return delivered;
    }

    private boolean closeWifiAp() {
        // AP info is cleared before closing, so judgeState no longer sees a pending window and
        // will not steer back to AP_OPENING.
        clearApInfo();
        setState(AP_CLOSING);
        postStatusChanged(2082);
        boolean delivered = false;
        if (!apController.isApActive()) {
            delivered = true;
            triggerEvent(MSG_CLOSE_AP, 100);
        } else if (!apController.closeWifiAp()) {
            delivered = false;
            triggerEventDelay(MSG_CLOSE_AP, 1, 0, null, 5000L);
            Log.e(TAG, "关闭AP失败.......");
        } else {
            delivered = true;
            triggerEventDelay(MSG_CLOSE_AP, 2, 0, null, 5000L);
        }
        return delivered;
    }

    /**
     * Used in direct mode: the flow succeeds only when the controller reports a non-empty server
     * IP.
     */
    private boolean tryConnectApClient() {
        boolean connected = false;
        String wifiServerIp = this.wifiController.getWifiServerIp();
        if (!TextUtils.isEmpty(wifiServerIp)) {
            onConnected(wifiServerIp);
            connected = true;
        }
        return connected;
    }

    /**
     * All pending messages are dropped first, so no join, scan or AP fallback timeout fires after
     * success. The same map goes to the listener and, as msg.obj of message 2128, to the external
     * handler.
     */
    private void onConnected(String serverIp) {
        resetRetryCounters();
        retryCount = 0;
        stateHandler.removeCallbacksAndMessages(null);
        setState(CONNECT_SUCCESS);
        clearApInfo();

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("IP", serverIp);

        if (connectionListener != null) {
            connectionListener.onSuccess(result);
        }
        if (externalHandler != null) {
            externalHandler.sendMessage(externalHandler.obtainMessage(2128, result));
        }

    }

//==============================================================================================================

    private void triggerEvent(int eventId, long delay) {
        triggerEventDelay(eventId, 0, 0, null, delay);
    }

    /**
     * At most one message per id is pending: each post removes every earlier pending message with
     * that id, whatever its args. For example, closeWifi's 5 s MSG_CLOSE_WIFI is replaced by the
     * receiver's 1 s one when the disabled broadcast arrives.
     */
    private void triggerEventDelay(int eventId, int arg1, int arg2, Object extra, long delay) {
        Log.i(TAG, String.format("eventTriggerDelay: event 0x%03x | %s, arg1: %d, arg2: %d, delay: %d, extra: .", eventId, getStateName(eventId), arg1, arg2, delay) + extra);
        stateHandler.removeMessages(eventId);
        Message message = stateHandler.obtainMessage(eventId, arg1, arg2, extra);
        stateHandler.sendMessageDelayed(message, delay);
    }


    private SharedPreferences.Editor getPrefsEditor() {
        return getPrefs().edit();
    }

    private SharedPreferences getPrefs() {
        return Constant.getSettingPreferences(context);
    }


    /**
     * True only when the remaining time lies strictly between timeout and 40000 ms and an AP name
     * is stored. A cleared time of 0 gives a large negative value and false. A name reported 5 s
     * ago leaves 35000 ms, which is true for a 10000 ms timeout.
     */
    private boolean isApWithinTimeout(long timeout) {
        long remaining = remainingApTime();
        Log.i(TAG, "离AP连接超时还有 >>> " + remaining);
        return remaining < 40000L && remaining > timeout && !TextUtils.isEmpty(apSsid);
    }

    private boolean isApConnectPending() {
        return isApWithinTimeout(10000L);
    }

    /**
     * Wall-clock time is used because the timestamp is persisted and reloaded by the constructor,
     * so it stays comparable across process restarts.
     */
    private long remainingApTime() {
        return apAvailableTime + 40000L - System.currentTimeMillis();
    }

    private void saveApInfo(long availableTime, String apName) {
        this.apAvailableTime = availableTime;
        this.apSsid = apName;
        // commit() writes synchronously, so the stored values are in place before the result
        // message is posted.
        getPrefsEditor().putLong("wc_ap_available", this.apAvailableTime).putString("wc_ap_ssid", this.apSsid).commit();
    }

    private void clearApInfo() {
        getPrefsEditor().remove("wc_ap_available").remove("wc_ap_ssid").commit();
        // A null apSsid reads as empty through TextUtils.isEmpty, so isApWithinTimeout returns
        // false afterwards.
        this.apSsid = null;
        this.apAvailableTime = 0L;
    }

    private void saveApClientIp(String apClientIp) {
        getPrefsEditor().putString("wc_ap_client_ip", apClientIp).commit();
        this.apClientIp = apClientIp;
    }

    private void clearApClientIp() {
        getPrefsEditor().remove("wc_ap_client_ip").commit();
        this.apClientIp = null;
    }

    private void clearWifiConfig() {
        // Persists an empty SSID with auto connect off, so the next constructor does not restore
        // the old SSID. The in-memory password is written back unchanged.
        saveWifiConfig("", false);
    }

    private static String currentTimeString() {
        String format = "yyyy-MM-dd HH:mm:ss:SSS";
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }
    //==============================================================================================================


    /**
     * @param context any context; its application context is kept
     * @param listener ConnectionListener
     */
    protected WifiConnectStateMachine(Context context, WifiConnector.ConnectionListener listener) {
        // Same as the single-argument constructor, with the listener set straight away.
        this(context);
        setConnectionListener(listener);
    }


    /**
     * @param listener ConnectionListener
     */
    protected void setConnectionListener(WifiConnector.ConnectionListener listener) {
        this.connectionListener = listener;
    }

    /**
     * @return is the system started
     */
    protected synchronized boolean isStarted() {
        return started;
    }

    /**
     * Set the mode for direct connection, the user should take charge of the network of WIFI
     *
     * @param directConnectMode boolean
     * @return isDirectConnectMode or not
     */
    protected synchronized boolean setDirectConnectMode(boolean directConnectMode) {
        // Takes effect at the next judgeState call, so it can be switched while running. It
        // returns the value just set.
        this.directConnectMode = directConnectMode;
        return this.directConnectMode;
    }

    /**
     * This method will start the finite state machine
     */
    protected synchronized void start() {
        if (!started) {
            Log.e(TAG, "START");
            // stop() shuts the pool down, so a restart needs a new one
            if (threadPool.isShutdown()) {
                threadPool = Executors.newCachedThreadPool();
            }
            // running must be true before updateState(true), or the handler would drop the first
            // driving message. The receiver is registered before that first derivation, so no
            // broadcast is missed; a second start() call does nothing.
            this.running = true;
            this.resetRetryCounters();
            this.registerWifiReceiver();
            this.postStatusChanged(2049);
            startTime = System.currentTimeMillis(); //start time
            this.updateState(true);
            this.started = true;
        }
    }

    /**
     * Messages delivered during the pause were dropped, so the current state is re-driven here;
     * before start() this only sets the flag.
     */
    protected synchronized void resume() {
        this.running = true;
        if (this.started) {
            this.updateState(true);
        }
    }

    protected synchronized void pause() {
        // Pending messages and broadcasts keep arriving while paused and are discarded on
        // delivery.
        this.running = false;
    }

    /**
     * This method will stop the finite state machine
     */
    protected synchronized void stop() {
        if (started) {
            Log.e(TAG, "STOP");
            // Handling is switched off and the queue emptied first, so nothing runs during
            // teardown. The workers are told to stop before the pool is shut down; shutdown() does
            // not interrupt tasks that are already running.
            running = false;
            unregisterWifiReceiver();
            stateHandler.removeCallbacksAndMessages(null);

            apClientWorker.stop();
            wifiConnectWorker.stop();
            threadPool.shutdown();

            // Only a completed link is torn down: the Wi-Fi connection to the saved SSID if there
            // is one, otherwise an active AP.
            if (state == CONNECT_SUCCESS) {
                if (!TextUtils.isEmpty(wifiSsid) && wifiController.isConnectedTo(this.wifiSsid)) {
                    wifiController.disconnect();
                } else if (apController.isApActive()) {
                    apController.closeWifiAp();
                }
            }

            startTime = 0;
            // Resetting to -1 makes the next start() derive the state from scratch. apSsid is
            // cleared only in memory, and start() does not reload it from the preferences.
            state = -1;
            apSsid = null;
            started = false;
        }
    }

    private void resetRetryCounters() {
        retryCount = 0;
        wifiConnectTries = 0;
        wifiOpenTries = 0;
        apOpenTries = 0;
    }

    /**
     * The last code passed to onError; success does not reset it.
     */
    protected int getErrorCode() {
        return errorCode;
    }

    protected String getApClientIp() {
        return this.apClientIp;
    }


    /**
     * Set a handler that receives the status messages of the connecting process.
     *
     * @param externalHandler externalHandler
     */
    protected void setHandler(Handler externalHandler) {
        this.externalHandler = externalHandler;
    }

    /**
     * Used only for scans without a saved SSID; 0 or less disables the scan fallback timeout.
     */
    protected void setTimeout(int maxWaitMs) {
        this.timeout = maxWaitMs;
    }

    /**
     * Controls whether status 2064 is posted after a failed or empty scan round.
     */
    protected void setReportScan(boolean value) {
        this.reportScan = value;
    }

    /**
     * Returns the live internal list, not a copy: later refreshes clear and refill it, including
     * the ones run by isSsidAvailable and judgeState.
     */
    protected synchronized List<ScanResult> getScanResults() {
        if (scanResults.isEmpty()) {
            this.refreshScanResults();
        }
        return this.scanResults;
    }


    /**
     * When connected, the teardown is posted to the handler without delay (message 2067);
     * otherwise start() runs, and it does nothing if already started.
     */
    protected void restart() {
        if (this.state == CONNECT_SUCCESS) {
            triggerEventDelay(2067, 0, 0, null, 0);
        } else {
            start();
        }
    }

    /**
     * The same value also serves as a status code for the external handler; here it is a message
     * for stateHandler's switch.
     */
    protected void triggerRetryConnect() {
        triggerEventDelay(2065, 0, 0, null, 100);
    }

    protected void triggerRetryAp() {
        triggerEventDelay(2066, 0, 0, null, 100);
    }


    protected boolean isWifiReady() {
        return this.wifiReady;
    }


    /**
     * @param ssid wifi ssid
     * @return wifi ssid is available
     */
    protected boolean isSsidAvailable(String ssid) {
        boolean available = false;
        if (!TextUtils.isEmpty(ssid)) {
            refreshScanResults();
            for (ScanResult scanResult : scanResults) {
                if (TextUtils.equals(scanResult.SSID, ssid)) {
                    available = true;
                    break;
                }
            }
        }
        return available;
    }

    protected List<String> getWifiPrefixes() {
        return new ArrayList<String>(wifiPrefixes);
    }

    /**
     * The prefixes take effect at the next refresh. Because they are kept in a Set, adding a
     * duplicate returns false and changes nothing.
     */
    protected boolean addWifiPrefix(String wifiPrefix) {
        return wifiPrefixes.add(wifiPrefix);
    }

    protected boolean removeWifiPrefix(String wifiPrefix) {
        return wifiPrefixes.remove(wifiPrefix);
    }


    /**
     * @param password current pw for WIFI
     */
    protected void setWifiPassword(String password) {
        // Kept in memory only until the next saveWifiConfig call, which persists it;
        // clearWifiConfig is one such call.
        this.wifiPassword = password;
    }

    /**
     * <pre>
     * Just save the wifi config for the next usage.
     * </pre>
     *
     * @param wifiSsid    wifi ssid
     * @param autoConnect enable auto connect or not
     * @see #setAutoConnect(boolean)
     */
    protected void saveWifiConfig(String wifiSsid, boolean autoConnect) {
        // Starts no connection: handlers read wifiSsid at the next event. The current password is
        // persisted along with the SSID.
        this.wifiSsid = wifiSsid;
        this.autoConnect = autoConnect;

        getPrefsEditor().putString("wc_wifi_ssid", this.wifiSsid)
                .putString("wc_wifi_pw", this.wifiPassword)
                .putBoolean("wc_wifi_auto_connect", autoConnect)
                .commit();
    }

    /**
     * Only stored; the constructor reads it to decide whether to restore the saved SSID and
     * password.
     */
    protected void setAutoConnect(boolean auto) {
        this.autoConnect = auto;
        getPrefsEditor().putBoolean("wc_wifi_auto_connect", auto).commit();
    }


    private void registerWifiReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            context.registerReceiver(wifiReceiver, filter);
            receiverRegistered = true;
        }
    }

    private void unregisterWifiReceiver() {
        if (receiverRegistered) {
            context.unregisterReceiver(wifiReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * The controller is updated first so that later isApActive checks see the new state. The
     * disabling and disabled cases stop a busy client worker, and the disabled case also drops the
     * stored client IP and AP info before posting MSG_CLOSE_AP after 200 ms.
     */
    private void onApStateChanged(int apState) {
        Log.i(TAG, "AP state changed:" + apState);
        apController.setApState(apState);
        switch (apState) {
            case 13: // AP enabled
                triggerEvent(MSG_OPEN_AP, 200L);
                Log.e(TAG, "AP 已启用  " + currentTimeString());
                break;
            case 10: // AP disabling
                if (!apClientWorker.isIdle()) {
                    apClientWorker.stop();
                }
                break;
            case 11: // AP disabled

                if (!apClientWorker.isIdle()) {
                    apClientWorker.stop();
                }
                if (!TextUtils.isEmpty(apClientIp)) {
                    // putString with a null value removes the key, like clearApClientIp does.
                    saveApClientIp(null);
                    clearApInfo();
                }
                triggerEvent(MSG_CLOSE_AP, 200L);
                Log.e(TAG, "AP 已关闭  " + currentTimeString());
                break;
            case 14: // AP failed
                Log.e(TAG, "AP state error! state:" + apState);
                // On failure, the pending open or close step is re-posted with arg1 1 so its
                // handler retries or raises its error; in any other state the state is re-derived.
                if (this.state == AP_CLOSING) {
                    triggerEventDelay(MSG_CLOSE_AP, 1, 0, null, 200L);
                } else if (this.state == AP_OPENING) {
                    triggerEventDelay(MSG_OPEN_AP, 1, 0, null, 200L);
                } else {
                    updateState(true);
                }
                break;
        }
    }
}
