/*
 * Integer message-type codes held as compile-time constants, so they are inlined wherever they are
 * used.
 */
package com.core;

public final class NvConstants {
    public static final int MSG_TYPE_STATUS = 0;
    public static final int MSG_TYPE_STATUS_DESCRIBE_ERR = 4;
    public static final int MSG_TYPE_STATUS_OPTION_ERR = 2;
    public static final int MSG_TYPE_STATUS_PLAY_ERR = 8;
    public static final int MSG_TYPE_STATUS_SETUP_ERR = 6;
    public static final int MSG_TYPE_STATUS_STREAMER_ACT_PLAY = 12;
}
