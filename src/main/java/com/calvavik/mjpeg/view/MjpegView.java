package com.calvavik.mjpeg.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calvavik.mjpeg.api.IMjpegOperation;
import com.core.BqlRtStream;
import com.core.NvMsgHandlerListener;
import com.core.NvStreamer;

/**
 * Live MJPEG view. The source posts a stream message (1284) for each new frame; the view then
 * reads the newest frame, hands it to IMjpegOperation (filter callback, pending photo, running
 * recording) and draws it. When no frame comes for FRAME_TIMEOUT ms it sends the exception
 * message once. Its surface is attached to NvStreamer so that the recording player can draw there.
 * Every method runs on the main thread and is safe before a source is set.
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {

	/** Frames stop for this long (ms) before the exception message is sent. */
	private static final int FRAME_TIMEOUT = 5000;

	/** The view whose surface NvStreamer holds, so a view detaches only its own surface. */
	private static MjpegView attachedView = null;

	private BqlRtStream source = null;
	private final byte[] buffer = new byte[BqlRtStream.MAX_FRAME_STREAM_BUFFER];
	private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
	private Handler exceptionHandler = null;
	private int exceptionWhat = 0;
	private boolean playing = false;
	private boolean paused = false;
	// true once the exception message went out; cleared by a new frame or startPlay
	private boolean reported = false;
	private boolean surfaceReady = false;

	private final NvMsgHandlerListener frameListener = new NvMsgHandlerListener() {
		@Override
		public boolean onMsgHandle(int msg, int param, Object obj) {
			// Other messages (init, core exit, reset) are left to the exception timeout.
			if (msg == BqlRtStream.BQL_STREAM_SYS_MSG_STREAM && playing && !paused && source != null) {
				int length = source.GetStreamData(buffer);
				if (length > 0) {
					reported = false;
					armTimeout();
					onFrame(buffer, length);
				}
			}
			// Never consumes the message, so other listeners still get it.
			return false;
		}
	};

	private final Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			reported = true;
			if (exceptionHandler != null) {
				exceptionHandler.sendEmptyMessage(exceptionWhat);
			}
		}
	};

	public MjpegView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	/**
	 * A null source stops reading from the previous one.
	 */
	public void setSource(BqlRtStream source) {
		if (this.source != null && this.source != source) {
			this.source.removeMsgHandleListener(frameListener);
		}
		this.source = source;
		if (source != null && playing) {
			source.addMsgHandleListener(frameListener);
		}
		armTimeout();
	}

	/**
	 * Starts reading frames; a repeated call (a new link) only re-arms the frame timeout.
	 */
	public void startPlay() {
		if (!playing) {
			playing = true;
			if (source != null) {
				source.addMsgHandleListener(frameListener);
			}
		}
		reported = false;
		armTimeout();
	}

	public void pausePlay() {
		paused = true;
		armTimeout();
	}

	public void resumePlay() {
		paused = false;
		armTimeout();
	}

	public void stopPlay() {
		playing = false;
		if (source != null) {
			source.removeMsgHandleListener(frameListener);
		}
		armTimeout();
	}

	public void setExceptionHandler(Handler handler, int what) {
		this.exceptionHandler = handler;
		this.exceptionWhat = what;
	}

	public void removeExceptionHandler() {
		this.exceptionHandler = null;
	}

	public void detachSurface() {
		if (attachedView == this) {
			attachedView = null;
			NvStreamer.getCoreStreamer().StreamerDetachSurface();
		}
	}

	/**
	 * Cancels the pending timeout and, while frames are expected and nothing was reported yet,
	 * starts a new one.
	 */
	private void armTimeout() {
		timeoutHandler.removeCallbacks(timeoutTask);
		if (playing && !paused && !reported && source != null) {
			timeoutHandler.postDelayed(timeoutTask, FRAME_TIMEOUT);
		}
	}

	private void onFrame(byte[] data, int length) {
		IMjpegOperation operation = IMjpegOperation.getInstance();
		byte[] frame = operation.iCameraGetFrameBuffer(data, length);
		if (frame == null) {
			return;
		}
		// A filter callback may hand back a new array of its own length.
		if (frame != data) {
			length = frame.length;
		}
		if (operation.needTakePhoto) {
			operation.needTakePhoto = false;
			operation.startTakePhoto(frame, length);
		}
		if (operation.isRecording) {
			operation.iCameraRecInsertData(frame, length);
		}
		if (surfaceReady) {
			drawFrame(frame, length);
		}
	}

	/**
	 * Scales the decoded frame over the whole surface; an undecodable frame or a surface that
	 * cannot be locked drops the frame.
	 */
	private void drawFrame(byte[] frame, int length) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(frame, 0, length);
		if (bitmap == null) {
			return;
		}
		SurfaceHolder holder = getHolder();
		Canvas canvas = holder.lockCanvas();
		if (canvas != null) {
			canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
			holder.unlockCanvasAndPost(canvas);
		}
		bitmap.recycle();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		attachedView = this;
		NvStreamer.getCoreStreamer().StreamerAttachSurface(holder.getSurface(), width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		detachSurface();
	}
}
