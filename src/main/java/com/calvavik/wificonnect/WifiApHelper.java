package com.calvavik.wificonnect;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * The phone's hotspot, which the camera is told to join: PTL-&lt;mac&gt;, the install's own
 * password (Constant.getApPassword), WPA2, channel 6. Switching it goes through WifiManager's
 * hidden setWifiApEnabled; where the platform has none (or refuses it), open and close answer
 * false.
 */
public class WifiApHelper {

    private static final String TAG = WifiApHelper.class.getSimpleName();
    private static final int AP_STATE_DISABLED = 11;
    private static final int AP_STATE_ENABLED = 13;
    /** WifiConfiguration.KeyMgmt.WPA2_PSK, hidden in the SDK */
    private static final int KEY_MGMT_WPA2_PSK = 4;

    private final WifiManager wifiManager;
    private final String password;
    /**
     * Last state from android.net.wifi.WIFI_AP_STATE_CHANGED: 10 disabling, 11 disabled,
     * 12 enabling, 13 enabled, 14 failed.
     */
    private int apState = AP_STATE_DISABLED;

    public WifiApHelper(Context context) {
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.password = Constant.getApPassword(context);
        try {
            apState = (Integer) WifiManager.class.getMethod("getWifiApState").invoke(wifiManager);
        } catch (Exception e) {
            Log.w(TAG, "getWifiApState: " + e);
        }
    }

    public boolean isApActive() {
        return apState == AP_STATE_ENABLED;
    }

    public int getWifiApState() {
        return apState;
    }

    public void setApState(int state) {
        this.apState = state;
    }

    public boolean openWifiAp(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.preSharedKey = password;
        config.allowedKeyManagement.set(KEY_MGMT_WPA2_PSK);
        try {
            WifiConfiguration.class.getField("apChannel").setInt(config, 6);
        } catch (Exception e) {
            Log.w(TAG, "apChannel: " + e);
        }
        return setWifiApEnabled(config, true);
    }

    public boolean closeWifiAp() {
        return setWifiApEnabled(null, false);
    }

    private boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        try {
            return (Boolean) WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
                    .invoke(wifiManager, config, enabled);
        } catch (Exception e) {
            Log.e(TAG, "setWifiApEnabled(" + enabled + "): " + e);
            return false;
        }
    }
}
