package com.calvavik.wificonnect;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Station Wi-Fi through WifiManager.
 */
public class WifiHelper {

    private final WifiManager wifiManager;
    private List<ScanResult> scanResults = new ArrayList<ScanResult>();
    private NetworkInfo networkInfo;

    public WifiHelper(Context context) {
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * WifiInfo.getSSID() returns the name in double quotes, so names are quoted before comparing.
     */
    public static String quoteSsid(String ssid) {
        return "\"" + ssid + "\"";
    }

    /**
     * The phone's MAC without colons, upper case, for the hotspot name PTL-&lt;mac&gt;; null when
     * unknown.
     */
    public static String getMacAddress(WifiInfo wifiInfo) {
        if (wifiInfo == null || wifiInfo.getMacAddress() == null) {
            return null;
        }
        return wifiInfo.getMacAddress().replace(":", "").toUpperCase();
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public boolean openWifi() {
        return wifiManager.setWifiEnabled(true);
    }

    public boolean closeWifi() {
        return wifiManager.setWifiEnabled(false);
    }

    public boolean startScan() {
        return wifiManager.startScan();
    }

    /**
     * Takes the system's latest scan results; the kept list is never null.
     */
    public List<ScanResult> updateScanResults() {
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            scanResults = results;
        }
        return scanResults;
    }

    public List<ScanResult> getScanResults() {
        return scanResults;
    }

    /**
     * Nothing is kept: isWifiEnabled asks WifiManager directly.
     *
     * @param wifiState the WifiManager.WIFI_STATE_* value of the last WIFI_STATE_CHANGED broadcast
     */
    public void setConnectState(int wifiState) {
    }

    /**
     * Keeps the network info of the last NETWORK_STATE_CHANGED broadcast.
     */
    public void updateNetworkInfo(NetworkInfo networkInfo, WifiInfo wifiInfo) {
        this.networkInfo = networkInfo;
    }

    public boolean isWifiConnected() {
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * An empty or null SSID is never connected.
     */
    public boolean isConnectedTo(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return false;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo != null && TextUtils.equals(quoteSsid(ssid), wifiInfo.getSSID());
    }

    /**
     * A null password joins the network as an open one.
     */
    public boolean connectWifi(String ssid, String password) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quoteSsid(ssid);
        if (password == null) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
        }
        int networkId = wifiManager.addNetwork(config);
        return networkId != -1 && wifiManager.enableNetwork(networkId, true);
    }

    public boolean disconnect() {
        return wifiManager.disconnect();
    }

    /**
     * The DHCP server of the joined network, which is the camera; null while there is none.
     */
    public String getWifiServerIp() {
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo == null || dhcpInfo.serverAddress == 0) {
            return null;
        }
        return WifiConnectManager.ipToString(dhcpInfo.serverAddress);
    }
}
