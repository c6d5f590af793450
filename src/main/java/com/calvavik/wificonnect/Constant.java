package com.calvavik.wificonnect;

import android.content.Context;
import android.content.SharedPreferences;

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

    public static class Protocol {
        /**
         * Line end of the pairing protocol; readLine expects CR then LF.
         */
        public static final byte[] CRLF = {'\r', '\n'};
    }
}
