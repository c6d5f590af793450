/*
 * Sets up the app-wide state every screen reaches through this Application: activity lifecycle
 * callbacks, one lazily created camera socket and one Wi-Fi connector, plus static flags that
 * screens read and write. Exiting goes through exitHandler, which gets message 1. scheduleExit
 * queues a forced exit after 500 ms. delayExitOnDestroy queues one after 2000 ms that only happens
 * if the app is then in the background. cancelExit drops either kind while it is still pending. On
 * exit the stream, camera and connector are released and the process ends.
 */
package com.tallator.activity;

import android.app.Application;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.core.BqlRtStream;
import com.calvavik.wificonnect.WifiConnector;
import com.zennora.icamera.NavigationSocket;

public class Applications extends Application {
    private static final String TAG = Applications.class.getSimpleName();

    /**
     * Static, so these values last as long as the process and are shared by every screen that
     * touches them.
     */
    public static int connectionState = -1;
    public static boolean signalLost = false;
    public static boolean isDeleteResultPending = true;
    public static boolean isFormatResultPending = true;
    public static boolean isFormatFailDialogAllowed = true;
    public static boolean isDeleteFailDialogAllowed = true;
    public static boolean isCameraSilent = false;
    public static boolean isWifiReady = false;
    public static int currentMode = -1;
    public static boolean isLandscape = false;
    public static boolean isLoadingTimedOut = false;
    public static boolean isNightMode = false;

    private AppLifecycleCallbacks lifecycleCallbacks;
    private NavigationSocket camera;
    private WifiConnector wifiConnector;

    @Override
    public void onCreate() {
        super.onCreate();
        lifecycleCallbacks = new AppLifecycleCallbacks(this);
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Synchronized lazy creation gives every caller the same socket, for example MenuActivity when
     * it attaches its handler.
     */
    public synchronized NavigationSocket getCamera() {
        if (camera == null)
            camera = new NavigationSocket();
        return camera;
    }

    public synchronized WifiConnector getWifiConnector() {
        if (wifiConnector == null)
            wifiConnector = new WifiConnector(this, null);
        return wifiConnector;
    }

    /**
     * A Handler built without a Looper binds to the thread creating the Application, the main
     * thread, so exit work runs there.
     */
    private Handler exitHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // arg1 == 1 marks the forced exit from scheduleExit. For example,
                    // delayExitOnDestroy sends what=1, arg1=0, so two seconds later the process
                    // ends only if inBackground is true at that moment.
                    if (lifecycleCallbacks.inBackground || msg.arg1 == 1) {
                        BqlRtStream.release();
                        // Either may never have been asked for, and is then still null.
                        if (camera != null)
                            camera.stop();
                        if (wifiConnector != null)
                            wifiConnector.destroy();
                        Log.i(TAG, "stop all");
                        System.exit(0);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public synchronized void scheduleExit() {
        Log.d(TAG, "finish");
        // obtainMessage(1, 1, 0) gives what=1 and arg1=1, which takes the unconditional branch in
        // handleMessage.
        exitHandler.sendMessageDelayed(exitHandler.obtainMessage(1, 1, 0), 500);
    }

    public synchronized void cancelExit() {
        Log.d(TAG, "onActivityCreated");
        // Both exit paths use what=1, so this removes a pending forced exit and a pending
        // background exit alike.
        exitHandler.removeMessages(1);
    }

    public synchronized void delayExitOnDestroy() {
        Log.d(TAG, "onActivityDestroyed");
        // An empty message has arg1 = 0, so this exit is carried out only when the app is in the
        // background.
        exitHandler.sendEmptyMessageDelayed(1, 2000);
    }
}
