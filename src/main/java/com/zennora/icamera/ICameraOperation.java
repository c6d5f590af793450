/*
 * Wraps a native camera library for a live stream, recording and file playback. startStream runs a
 * thread that starts the native server, polls frames, decodes each, and draws it on the
 * SurfaceView. When flagged, that thread also saves a frame as a photo or queues it for recording.
 * takePhoto and requestRecording only set flags, which the frame thread acts on at its next
 * decoded frame. beginRecording starts a writer thread that hands the latest queued frame to the
 * native recorder until stopRecording clears recordingStarted. setup must run before startStream,
 * since the frame thread uses its handler and storage.
 */
package com.zennora.icamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.calvavik.mjpeg.api.HandlerParams;
import com.tallator.activity.Applications;
import com.tallator.config.CameraConfig;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ICameraOperation {

	/**
	 * Counts consecutive polls without data, and every decoded frame resets it. It is compared
	 * with 1000 by equality and keeps counting afterwards, so the lost-signal step runs once per
	 * outage.
	 */
	public static int noFrameCount = 0;
	
	private CameraConfig storage;
	
	private SurfaceView surfaceView;
	
	private String photoName;
	
	private Thread frameThread;
	
	private Handler handler;
	
	/**
	 * stopStream writes this on the caller's thread and the frame thread reads it on each pass,
	 * hence volatile.
	 */
	private volatile boolean stopped = false;
	
	private boolean paused = false;
	
	private volatile boolean photoRequested = false;
	
	/**
	 * Set by requestRecording and cleared by stopRecording; while it is true, every decoded frame
	 * is queued for the recorder.
	 */
	private boolean recordRequested = false;
	
	private volatile boolean recordingStarted = false;
	
	private String videoName;

	private Context context;
	
	static {
		// Loaded when the class is initialised, so the native methods below are bound before any
		// instance can call them.
		System.loadLibrary("openal");
		System.loadLibrary("icamera");
	}
	
	/**
	 * Live streaming uses the server and frame calls, VideoPlayer uses the file and voice calls,
	 * and recording uses the iCameraRec calls.
	 */
	public native int iCameraInitSocket();
	
	public native int iCameraServerStart();
	
	public native byte[] iCameraGetFrame();
	
	public native byte[] iCameraGetVoice(double time);
	
	public native void iCameraOpenFile(String filePath);
	
	public native byte[] iCameraGetOneSecond(double time);
	
	public native double iCameraGetTotalTime();
	
	public native int iCameraGetTotalFrame();
	
	public native byte[] iCameraGetOneFrame(int frame);
	
	public native void iCameraWriteData(byte[] data);
	
	public native void iCameraOpenVoice();
	
	public native void iCameraCloseVoice();
	
	public native void iCameraCloseFile();
	
	public native byte[] getResolution();
	
	public native int sendChangePassword(String password);
	
	public native int sendClearPassword();
	
	public native int sendReboot();
	
	public native int sendChangeResolution(int width, int height, int tag);
	
	public native int sendChangeName(String name);
	
	public native void iCameraServerStop();
	public native int iCameraCloseSocket();
	
	public native void iCameraRecSetParams(int width, int height, int frameRate);
	public native void iCameraRecStart(String path);
	public native void iCameraRecInsertData(byte[] data, int len);
	public native void iCameraRecStop();
	

	public ICameraOperation(Context cxt) {
		this.context = cxt;
	}
	
	public void setup(SurfaceView view, Handler handler, CameraConfig config) {
		this.surfaceView = view;
		this.handler = handler;
		this.storage = config;
	}

	private final String logTag = "TALLATOR";
	
	/**
	 * Never reset, so HAS_GET_STREAM is sent once per instance, even across stopStream and
	 * startStream.
	 */
	private boolean firstFrame = true;
	
	private boolean waitingForFrame = true;
	
	public void startStream() {
		Applications.signalLost = true;
		if(Applications.connectionState != -1)
		{
			Applications.connectionState = 0;
			Log.e("ICameraOperation", "---+1+++1----");
		}
		// A second call while the thread is alive only resets the connection fields; it starts no
		// second poller.
		if(frameThread == null || !frameThread.isAlive()) {
			stopped = false;
			frameThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					int result = iCameraServerStart();
					// Retries every 100 ms until stopStream, so polling starts only after the server
					// reports a positive result.
					while(result <= 0 && !stopped) {
						result = iCameraServerStart();
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					while (!stopped) {
						waitingForFrame = true;

						byte[] data = iCameraGetFrame();
						if (data != null && data.length > 0) {
							// Data that fails to decode is dropped without counting as an empty
							// poll.
							Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
							if (bitmap != null) {
								noFrameCount = 0;
								Applications.connectionState = 1;
								Applications.signalLost = false;
								waitingForFrame = false;
								
								if(firstFrame) {
									handler.sendEmptyMessage(HandlerParams.HAS_GET_STREAM);
									firstFrame = false;
								}
								
								if (surfaceView != null) {
									surfaceView.drawFrame(bitmap);
								}
								
								if(photoRequested) {
									// Saves the received bytes as they are, not a re-encoded
									// bitmap.
									storage.saveFile("TALLATOR/PHOTOS", photoName, data);
									photoRequested = false;
								}
								
								// The same lock guards stopRecording and the writer thread, so a
								// stop cannot fall between beginning a recording and queueing its
								// frame.
								synchronized (ICameraOperation.this) {
									if(recordRequested) {
										// A new recording waits until the writer of the last one
										// has ended.
										if (!recordingStarted && (recordWriter == null || !recordWriter.isAlive())) {
											recordingStarted = true;
											beginRecording(data, data.length);
										}
										// The first frame is queued here as well as saved by
										// beginRecording as the .jpg beside the video.
										queueFrame(data, data.length);
									}
								}
							}
							
						} else {
							try {
								Thread.sleep(5);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// With the 5 ms sleep, 1000 empty polls take at least 1000 × 5 ms = 5
							// s.
							noFrameCount += 1;
							
							// after 1000 empty polls the signal is considered lost
							if(noFrameCount == 1000) {
								Applications.signalLost = true;
								Log.e("ICameraOperation","8888888888=="+noFrameCount);
								if (waitingForFrame) {
									Log.e("ICameraOperation","count77777=="+noFrameCount);
									handler.sendEmptyMessage(21);
								}
							}
						}

					}
					
					stopped = true;
					
					// Runs on this thread after its last poll, so the stop does not overlap this
					// thread's own iCameraGetFrame call.
					iCameraServerStop();
				}
			});
			frameThread.start();
		}
	}

	/**
	 * Ends the polling thread after its current poll; the thread then stops the server.
	 */
	public void stopStream() {
		stopped = true;
	}

	public void takePhoto() {
		// The threshold is in whatever unit getFreeSpace returns; below it, the handler gets
		// SDCARD_FULL instead.
		if(storage.getFreeSpace() > 100) {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
			long timestamp = System.currentTimeMillis();
			String timeStr = format.format(new Date(timestamp));	
			// The yyyyMMddHHmmss pattern yields one name per second, so two photos taken in the
			// same second get the same name.
			photoName = timeStr + ".jpg";
			// Set after the name, so the frame thread never saves under an unset or earlier name.
			photoRequested = true;
		} else {
			handler.sendEmptyMessage(HandlerParams.SDCARD_FULL);
		}
	}
	
	public void requestRecording() {
		// Needs more free space than a photo does (300 against 100); recording then begins at the
		// next decoded frame.
		if (storage.getFreeSpace() > 300) {
			recordRequested = true;
		} else {
			handler.sendEmptyMessage(HandlerParams.SDCARD_FULL);
		}
	}
	
	/**
	 * Clearing recordingStarted ends the writer loop, which then sends message 17. The lock keeps
	 * the native stop out of a frame insert and out of a recording being begun.
	 */
	public synchronized void stopRecording() {
		recordingStarted = false;
		recordRequested = false;
		iCameraRecStop();
	}
	
	/**
	 * Works as a one-slot mailbox: a frame queued before the writer takes the previous one
	 * overwrites it. The recorder therefore gets at most one frame per 20 ms pass.
	 */
	private boolean hasPendingFrame = false;
	
	private byte[] pendingFrame = null;

	private Thread recordWriter;
	
	private void queueFrame(byte[] data, int len) {
		// Keeps the array reference; an empty array leaves the slot as it was.
		if (data.length > 0) {
			hasPendingFrame = true;
			pendingFrame = data;
		}
	}
	
	/**
	 * Runs under the lock on the frame thread. The thumbnail and the video share one timestamp
	 * base, which lets VideoPlayer find the video by replacing ".jpg" with ".mp4".
	 */
	private void beginRecording(byte[] data, int len) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		long timestamp = System.currentTimeMillis();
		String timeStr = format.format(new Date(timestamp));
		photoName = timeStr + ".jpg";
		videoName = timeStr + ".mp4";
		storage.saveFile("TALLATOR/VIDEOS/"+"VIDEO", photoName, data);
		String videoPath = storage.getRootPath()+"/TALLATOR/VIDEOS/"+"VIDEO" + "/" + videoName;
		Log.e("ICameraOperation", videoPath);
		handler.sendEmptyMessage(HandlerParams.RECORD_START);
		// The recorder settings are fixed at 640 by 480 and 15 fps, whatever the stream delivers.
		iCameraRecSetParams(640,480, 15);
		iCameraRecStart(videoPath);
		
		recordWriter = new Thread(new Runnable() {

			@Override
			public void run() {
				while (recordingStarted) {
					synchronized (ICameraOperation.this) {
						// recordingStarted is tested again under the lock, because stopRecording
						// may have run iCameraRecStop since the loop test.
						if (recordingStarted && hasPendingFrame) {
							iCameraRecInsertData(pendingFrame, pendingFrame.length);
							hasPendingFrame = false;
						}
					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				handler.sendEmptyMessage(HandlerParams.RECORD_STOP);
			}
			
		});
		recordWriter.start();
	}
}
