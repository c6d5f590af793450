package com.zennora.icamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.calvavik.mjpeg.api.HandlerParams;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The camera's Wi-Fi settings for SetActivity, through ICameraOperation's natives. Every native
 * call runs on one worker thread, in the order asked, so the socket is open before the first
 * command. Results come back on the handler: 33 success, 34 failure, 35 the resolution list
 * (msg.obj an ArrayList of "width*height" strings), fetched once when the socket opens.
 */
public class CameraOperation {

	private ICameraOperation camera;

	private Handler handler;

	private Context context;

	private ExecutorService worker = Executors.newSingleThreadExecutor();

	public CameraOperation(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		camera = new ICameraOperation(context);
		worker.execute(new Runnable() {
			@Override
			public void run() {
				camera.iCameraInitSocket();
				postResolutions();
			}
		});
	}

	/**
	 * Codes as in SettingActivity: 1 name, 2 password, 3 clear password, 4 reboot, 8 resolution
	 * (frameRate is passed as the resolution's tag). A native result above 0 is success.
	 */
	public void sendCommand(final int commandType, final String name, final String password,
			final int frameRate, final int width, final int height) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				int resultNum = 0;
				switch (commandType) {
				case 1:
					resultNum = camera.sendChangeName(name);
					// Stored only once the camera accepts it, as SettingActivity does.
					if (resultNum > 0) {
						saveWifiName(name);
					}
					break;
				case 2:
					resultNum = camera.sendChangePassword(password);
					break;
				case 3:
					resultNum = camera.sendClearPassword();
					break;
				case 4:
					resultNum = camera.sendReboot();
					break;
				case 8:
					resultNum = camera.sendChangeResolution(width, height, frameRate);
					break;
				default:
					return;
				}
				handler.sendEmptyMessage(resultNum > 0 ? HandlerParams.SET_OK : HandlerParams.SET_FAIL);
			}
		});
	}

	/**
	 * Parses getResolution() as SettingActivity does: the entry count, then 5 bytes per entry
	 * (width and height little endian, frame rate). A null or empty reply posts nothing.
	 */
	private void postResolutions() {
		byte[] data = camera.getResolution();
		if (data == null || data.length == 0) {
			return;
		}
		ArrayList<String> resolutionList = new ArrayList<String>();
		int count = Math.min(data[0], (data.length - 1) / 5);
		for (int i = 0; i < count; i++) {
			int width = (data[i * 5 + 1] & 0xff) + (data[i * 5 + 2] << 8);
			int height = (data[i * 5 + 3] & 0xff) + (data[i * 5 + 4] << 8);
			resolutionList.add(width + "*" + height);
		}
		Message msg = Message.obtain(handler, HandlerParams.UPDATE_RESOLUTION, resolutionList);
		handler.sendMessage(msg);
	}

	/**
	 * The name last accepted by the camera, kept in the same preference as SettingActivity's.
	 */
	public String getWifiName() {
		SharedPreferences sharedPreferences = context.getSharedPreferences("DefaultWifiName",
				Context.MODE_PRIVATE);
		return sharedPreferences.getString("DefaultWifiName", "FLY_SZB_fa");
	}

	private void saveWifiName(String name) {
		SharedPreferences.Editor editor = context.getSharedPreferences("DefaultWifiName",
				Context.MODE_PRIVATE).edit();
		editor.putString("DefaultWifiName", name);
		editor.commit();
	}

	/**
	 * Closes the socket after any command still queued, then ends the worker.
	 */
	public void release() {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				camera.iCameraCloseSocket();
			}
		});
		worker.shutdown();
	}
}
