package com.calvavik.mjpeg.api;

/**
 * Message codes for a Handler: 16-20 report recording events and 33-35 settings feedback, so every
 * value must stay distinct.
 */
public class HandlerParams {
	/**
	 * Video Record callback param
	 */
	public static final int RECORD_START = 16;  //Video Recording start
	public static final int RECORD_STOP = 17;  //Video Recording stop
	public static final int SDCARD_FULL = 18;  //Sdcard is full
	public static final int UPDATE_RECORDTIME = 19;  // to update the record time
	public static final int HAS_GET_STREAM=20;   //Camera Already has get stream
    /**
     * Change password and name and resolution feedback
     */
	public static final int SET_OK = 33;  //the changeing Password is ok
	public static final int SET_FAIL = 34;  // the changging Password is fail
	public static final int UPDATE_RESOLUTION = 35;  // to update the resolution

}
