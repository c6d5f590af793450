package com.calvavik.wificonnect;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Handler;

import java.util.List;
import java.util.Map;

/**
 * The public face of the connect state machine.
 */
public class WifiConnector extends WifiConnectStateMachine {

    public interface ConnectionListener {
        /**
         * @param params "IP": the camera's IP as a String
         */
        void onSuccess(Map<String, Object> params);

        void onFailure(int reason);
    }

    public WifiConnector(Context context, ConnectionListener listener) {
        super(context, listener);
    }

    /**
     * Stops the machine first, so every call (re)starts it; the machine's own start() acts only
     * when it is not started.
     */
    @Override
    public synchronized void start() {
        super.stop();
        super.start();
    }

    @Override
    public synchronized void stop() {
        super.stop();
    }

    public void destroy() {
        stop();
    }

    public void resetConnect() {
        restart();
    }

    public void directConnectWifi(boolean direct) {
        setDirectConnectMode(direct);
    }

    @Override
    public void setAutoConnect(boolean auto) {
        super.setAutoConnect(auto);
    }

    /**
     * Saves the network to join when the machine runs; a null or empty SSID clears it.
     */
    public void connectWifi(String ssid, boolean autoConnect) {
        saveWifiConfig(ssid, autoConnect);
    }

    /**
     * Joins the chosen network now; a null password means an open network.
     */
    public void connectWifi(String ssid, String password, boolean autoConnect) {
        setWifiPassword(password);
        saveWifiConfig(ssid, autoConnect);
        triggerRetryAp();
    }

    /**
     * Joins the chosen network now with the current password.
     */
    public void selectWifi(String ssid) {
        saveWifiConfig(ssid, false);
        triggerRetryAp();
    }

    @Override
    public void setHandler(Handler handler) {
        super.setHandler(handler);
    }

    @Override
    public void setConnectionListener(ConnectionListener listener) {
        super.setConnectionListener(listener);
    }

    /**
     * The camera networks of the last scan.
     */
    public List<ScanResult> getWifiList() {
        return getScanResults();
    }

    public void scanWifi() {
        triggerRetryConnect();
    }
}
