/*
 * Connects an MjpegView to the BqlRtStream singleton. link checks the address, initializes the
 * stream with the application context, host and port, attaches it as the view's source and starts
 * playback, then reports through LinkCallBack. onPause and onResume forward lifecycle to stream
 * and view in opposite orders. unlink stops and detaches the view but leaves the stream running.
 */
package com.calvavik.mjpeg.api;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.core.BqlRtStream;
import com.calvavik.mjpeg.tools.Generic;
import com.calvavik.mjpeg.view.MjpegView;

public class MjpegLinker {

	private Context context;
	private BqlRtStream rtStream = null;
	private MjpegView mjpegView = null;
	private String ipAddress;
	public LinkCallBack mCallBack;

	public MjpegLinker(Context context, MjpegView mjpegView) {
		this.context = context;
		this.mjpegView = mjpegView;
	}

	/**
	 * (检测ip是否合法,IPv4规范)
	 */
	private boolean isValidIp(String ip) {
		// The whole string must match, so a trailing port or spaces fail.
		return Patterns.IP_ADDRESS.matcher(ip).matches();
	}

	public void link(String ip) {
		link(ip, BqlRtStream.DEFAULT_PORT);
	}

	public synchronized void link(String ip, int port) {
		Log.e("MjpegLinker", "link:" + ip);
		ipAddress = ip;
		boolean initResult = false;

		// A bad address only shows a message; initResult stays false, so onFailure fires.
		if (TextUtils.isEmpty(ipAddress) || !isValidIp(ipAddress)) {
			Generic.showMsg(context, "请检查ip和port", true);

		} else {
			rtStream = BqlRtStream.getInstance();
			initResult = rtStream.initial(context.getApplicationContext(),
					ipAddress, port);
			// The view is attached and started even when initial returned false.
			if (mjpegView != null) {
				mjpegView.setSource(rtStream);
				mjpegView.startPlay();
			}
		}
		Log.e("rtStream", "initResult:" + initResult);
		if (initResult) {
			if (mCallBack != null) {
				mCallBack.onSuccess();
			}
		} else {
			if (mCallBack != null) {
				mCallBack.onFailure();
			}
		}
	}

	public void onPause() {
		if (rtStream != null) {
			rtStream.pause();
		}

		if (mjpegView != null) {
			mjpegView.pausePlay();
		}
	}

	/**
	 * Resumes the view before the stream, reversing the order used in onPause.
	 */
	public void onResume() {
		if (mjpegView != null) {
			mjpegView.resumePlay();
		}

		if (rtStream != null) {
			rtStream.resume();
		}

	}

	public void removeHandler() {
		if (mjpegView != null) {
			mjpegView.removeExceptionHandler();
		}
	}

	public void setHandler(Handler handler, int msgID) {
		if (mjpegView != null) {
			mjpegView.setExceptionHandler(handler, msgID);
		}
	}

	public void setLinkCallBack(LinkCallBack callBack) {
		mCallBack = callBack;
	}

	public void setMjpegView(MjpegView mjpegView) {
		this.mjpegView = mjpegView;
	}

	/**
	 * Reuses the stream from the last link, which is null before any link, and reports success
	 * without checking it.
	 */
	public void startPlayMjpegView() {
		if (mjpegView != null) {
			mjpegView.setSource(rtStream);

			mjpegView.startPlay();

		}

		if (mCallBack != null) {
			mCallBack.onSuccess();
		}
	}

	/**
	 * Synchronized with link, so a teardown cannot interleave with a connect.
	 */
	public synchronized void unlink() {
		if (mjpegView != null) {
			mjpegView.stopPlay();
			mjpegView.detachSurface();
			mjpegView.setSource(null);
		}
	}

}
