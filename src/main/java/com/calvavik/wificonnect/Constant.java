package com.calvavik.wificonnect;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class Constant {

    /**
     * SSID prefixes of the camera networks; only networks starting with one of them are listed
     * and joined.
     */
    public static final String[] WIFI_PREX = {"HDAV_"};

    /**
     * The connector's own preferences file, holding the wc_* keys.
     */
    public static SharedPreferences getSettingPreferences(Context context) {
        return context.getSharedPreferences("wifi_connect", Context.MODE_PRIVATE);
    }

    /**
     * The password of the phone's hotspot that the camera is told to join: made once per install
     * and kept with the wc_* keys.
     */
    public static synchronized String getApPassword(Context context) {
        SharedPreferences prefs = getSettingPreferences(context);
        String password = prefs.getString("wc_ap_pw", null);
        if (password == null) {
            password = String.format("%016x", new SecureRandom().nextLong());
            prefs.edit().putString("wc_ap_pw", password).commit();
        }
        return password;
    }

    public static class Protocol {
        /**
         * Line end of the pairing protocol; readLine expects CR then LF.
         */
        public static final byte[] CRLF = {'\r', '\n'};
    }
}
