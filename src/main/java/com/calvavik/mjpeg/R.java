package com.calvavik.mjpeg;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f070019;
        public static final int scan_wifi=0x7f07010f;
        public static final int scan_wifi_failed_please_make_sure_that_scan_wifi_continue = 0x7f070110;
    }

    public static final class color {
        public static final int colorAccent = 0x7f0d0027;
        public static final int colorPrimary = 0x7f0d0028;
        public static final int colorPrimaryDark = 0x7f0d0029;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

}
