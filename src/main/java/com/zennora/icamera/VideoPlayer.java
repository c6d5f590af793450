/*
 * Plays a recorded file through the native file and voice calls of ICameraOperation. A clock
 * thread computes position as offset plus the seconds since baseTime, then draws the frame and
 * plays the audio for that position. Whenever the whole second changes, it asks the main-thread
 * Handler to refresh the time display. Pause saves position in offset and ends the thread, play
 * starts a new thread from offset, and a user seek rebases baseTime and offset. Reaching
 * totalSeconds closes the activity 1.5 s later.
 */
package com.zennora.icamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvavik.nvdemo.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayer extends Activity {

	// SurfaceView
	private SurfaceView playbackView = null;

	// 标题栏
	private TextView titleView = null;
	// 返回键
	private ImageView backButton = null;
	// 播放/暂停图标
	private ImageView playStateButton = null;
	// 当前时间
	private TextView curTimeView = null;
	// 总时间
	private TextView totalTimeView = null;
	// SeekBar
	private SeekBar seekBar = null;
	// 操作状态图标
	private ImageView stateIcon = null;

	// 视频地址
	private String videoPath = "";

	// 是否停止
	private volatile boolean stopRequested = false;
	//标记点
	protected long markTime;
	// 总秒数,通过ICameraOperation计算得出
	private int totalSeconds = 0;
	// 总帧数
	private int totalFrames = 0;
	// 计时
	private volatile double position = 0;
	/**
	 * The second of the video at which the current clock starts counting. Seek and pause set it,
	 * and it returns to 0 when playing again after the end.
	 */
	protected volatile double offset = 0;
	// 可见性
	protected boolean controlsHidden = false;
	//时刻
	protected volatile long baseTime = 0, nowTime = 0;
	// 监控
	private ICameraOperation iCamera;

	// 标题栏布局
	private RelativeLayout topLayout = null;
	// 底部时间拖动布局
	private RelativeLayout bottomLayout = null;

	// 起始时间
	private String startTitle = "";
	
	// 暂停时的播放时间
	private double pausedAt = 0;
	
	//时间戳
	private String timeStamp = "";
	
	// 日期显示
	private TextView dateText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoplayer);
		
		iCamera = new ICameraOperation(this);

		videoPath = getIntent().getStringExtra("videoPath");
		// The caller may pass the thumbnail path; beginRecording gives the thumbnail and the video
		// the same stamp, so swapping the extension yields the video.
		videoPath = videoPath.replace(".jpg", ".mp4");
		Log.e(tag, "--CurVideoPath--=="+videoPath);
		File file = new File(videoPath);
		String name = file.getName();
		iCamera.iCameraOpenVoice();
		bindViews();

		// 打开视频文件
		iCamera.iCameraOpenFile(videoPath);

		// 从视频文件名获取时间戳并转化成日期
		startTitle = formatStartTime();
		dateText.setText(startTitle);
		// 得到视频总时间
		totalSeconds = (int) iCamera.iCameraGetTotalTime();
		Log.e(tag, "--totaltime--=="+totalSeconds);
		totalFrames = iCamera.iCameraGetTotalFrame();
		Log.d(tag, "this video total frame "+totalFrames);
		Log.e(tag, "--totalframe--=="+totalFrames);
		
		// 开始计时
		startProgressThread();

		// 显示截图
		if (iCamera.iCameraGetTotalFrame() > 3) {
			// Only files with more than three frames get a preview; frames 0 and 1 are drawn in
			// turn, the second replacing the first.
			for (int i = 0; i < 2; i++) {
				byte[] data = iCamera.iCameraGetOneFrame(i);
				Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
				playbackView.drawFrame(b); 
			}
		}
		
		seekBar.setMax(totalSeconds);
		seekBar.setProgress(0);
		// 显示视频总时间
		String totalTime = String
				.format("/%02d:%02d:%02d", totalSeconds / 3600,
						totalSeconds / 60 % 60, totalSeconds % 60);
		// For example, 3725 s gives 3725/3600 = 1, 3725/60 % 60 = 2 and 3725 % 60 = 5, shown as
		// "/01:02:05".
		totalTimeView.setText(totalTime);
		curTimeView.setText("00:00:00");
		titleView.setText(name);
		// 默认5秒后隐藏时间轴
		startHideTimer();
	}

	/**
	 * Each clickable view gets a ClickListener, which tells the views apart by their id.
	 */
	private void bindViews() {
		playbackView = (SurfaceView) findViewById(R.id.playback_surfaceview);
		titleView = (TextView) findViewById(R.id.cm215_videoplayer_title);
		backButton = (ImageView) findViewById(R.id.cm215_videoplayer_back);
		playStateButton = (ImageView) findViewById(R.id.cm215_videoplayer_play_state);
		stateIcon = (ImageView) findViewById(R.id.cm215_videoplayer_state);
		curTimeView = (TextView) findViewById(R.id.cm215_videoplayer_curtime);
		totalTimeView = (TextView) findViewById(R.id.cm215_videoplayer_totaltime);
		seekBar = (SeekBar) findViewById(R.id.cm215_videoplayer_seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekListener());
		topLayout = (RelativeLayout) findViewById(R.id.cm215_videoplayer_top_layout);
		bottomLayout = (RelativeLayout) findViewById(R.id.cm215_videoplayer_bottom_timebar_layout);
		backButton.setOnClickListener(new ClickListener());
		stateIcon.setOnClickListener(new ClickListener());
		dateText = (TextView) findViewById(R.id.tv_VideoPlayer_Time);
		playbackView.setOnClickListener(new ClickListener());
		playStateButton.setOnClickListener(new ClickListener());
	}

	// 进度条点击监听
	private class SeekListener implements SeekBar.OnSeekBarChangeListener {

		/**
		 * Only the user's moves rebase the clock; the setProgress calls of this class that show
		 * each second leave it running.
		 */
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (!fromUser) {
				return;
			}
			
			// 点击的时刻,用于重设置progress计时起点
			baseTime = nowTime;
			// progress代表的是哪一秒,重设置progress计时起点
			offset = progress;
			// seekbar指向用户选定的点
			VideoPlayer.this.seekBar.setProgress(progress);
			// 若到了终点,重新从点击位置开始
			if (finished) {
				// Once the clock has run out, a seek starts a new clock thread from the chosen
				// second. stopRequested is cleared first, or the new loop would exit at once.
				finished = false;
				stopRequested = false;
				offset = progress;
				startProgressThread();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

	}

	// 控件监听回调
	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cm215_videoplayer_back:
				cancelHideTimer();
				// Joined before the file and the audio output are closed, because the clock thread
				// reads the one and writes the other.
				endClock();
				iCamera.iCameraCloseVoice();
				iCamera.iCameraCloseFile();
				VideoPlayer.this.finish();
				break;
			case R.id.cm215_videoplayer_play_state:
				cancelHideTimer();
				// Play and pause act only while the controls are visible; a tap while they are
				// hidden just cancels the hide timer.
				if(!controlsHidden) {
					autoHideEnabled = false;
					if (readyToPlay) {
						// 播放
						if (totalSeconds == 0) {
							Toast.makeText(VideoPlayer.this, R.string.video_damaged_no_play, Toast.LENGTH_SHORT).show();
							break;
						}
						playing = true;
						stopRequested = false;
						playStateButton.setImageResource(R.drawable.bjx);
						resumePlayback();
						playStartMillis = System.currentTimeMillis();
						stateIcon.setVisibility(View.GONE);
						// 下一次操作应该暂停
						readyToPlay = false;
						Log.e(tag, "---------播放-------");
					} else {
						// 暂停
						pausePlayback();
						stopRequested = true;
						playing = false;
						playStateButton.setImageResource(R.drawable.bsj);
						resumePosition = markTime;
						stateIcon.setVisibility(View.VISIBLE);
						// 下一次操作应该播放
						readyToPlay = true;
						Log.e(tag, "-------暂停-------");
					}
				}
				break;
			case R.id.cm215_videoplayer_state:
				// Here the file is refused only when both totals are 0.
				if (totalSeconds == 0 && totalFrames == 0) {
					Toast.makeText(VideoPlayer.this, R.string.video_damaged_no_play, Toast.LENGTH_SHORT).show();
					break;
				}
				playing = true;
				stopRequested = false;
				playStateButton.setImageResource(R.drawable.bjx);
				resumePlayback();
				playStartMillis = System.currentTimeMillis();
				stateIcon.setVisibility(View.GONE);
				// 下一次操作应该暂停
				readyToPlay = false;
				break;
			case R.id.playback_surfaceview:
				cancelHideTimer();
				// Showing goes through the handler, which also refreshes the time display; hiding
				// sets the views at once.
				if (controlsHidden) {
					Message msgShow = Message.obtain();
					msgShow.what = Show_Controls;
					handler.sendMessage(msgShow);
					Log.i("TAG", "-----------非全屏显示----------");
					controlsHidden = false;
				} else {
					controlsHidden = true;
					topLayout.setVisibility(View.INVISIBLE);
					bottomLayout.setVisibility(View.INVISIBLE);
					Log.i("TAG", "-----------全屏显示----------");
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Each call starts a fresh thread and sets baseTime to now, so playback continues from offset.
	 * For example, offset 5 with 2.4 s elapsed gives position 7.4, which is second 7.
	 * previousSecond starts at 0, so resuming mid-file sends a progress update on the first pass.
	 */
	public void startProgressThread(){
		playThread = new Thread() {
			public void run() {
				Date date = new Date(System.currentTimeMillis());
				baseTime = date.getTime();
				position = 0;
				playing = true;
				int previousSecond = 0;
				while (!stopRequested) {
					Date now = new Date(System.currentTimeMillis());
					nowTime = now.getTime();
					position = offset + (nowTime - baseTime) / 1000.0;
					int thisSecond = (int)position;
					if (thisSecond != previousSecond) {
						Message msg = new Message();
						msg.what = UPDATE_PROGRESS;
						handler.sendMessage(msg);
						previousSecond = thisSecond;
					}
					// Marks the end and leaves the loop; finished lets a later seek or play
					// restart from the chosen point or from 0.
					if (position >= totalSeconds) {
						finished = true;
						stopRequested = true;
						playing = false;
						handler.postDelayed(finishAction, 1500);
						break;
					} else {
						// Fetches the frame for the current position; a failed decode yields null,
						// which drawFrame ignores.
						byte[] data = iCamera.iCameraGetOneSecond(position);
						Bitmap b = BitmapFactory.decodeByteArray(data, 0,
								data.length);
						playbackView.drawFrame(b);
						
						// Set only at construction, so this fires on the first frame the first
						// clock draws. The activity therefore opens paused on that frame, with
						// readyToPlay still true so that the play button resumes.
						if (firstFrameShown) {
							firstFrameShown = false;
							Message pause = new Message();
							pause.what = PAUSE_PLAYBACK;
							handler.sendMessage(pause);
						}

						// Audio for the same position goes to the output opened in onCreate; empty
						// arrays are skipped.
						data = iCamera.iCameraGetVoice(position);
						if (data.length > 0) {
							iCamera.iCameraWriteData(data);
						}
					}
				}
			}
		};
		playThread.start();
	}

	/** Ends the clock thread and waits until it has left its native reads and writes. */
	private void endClock() {
		stopRequested = true;
		try {
			playThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	// 格式化日期
	private String formatStartTime(){
		// Expects the file name to start with the fourteen-digit yyyyMMddHHmmss stamp before its
		// first dot. That stamp is kept in timeStamp for formatDate.
		String result = "";
		if (videoPath != null) {
			File file = new File(videoPath);
			String name = file.getName();
			timeStamp = name.substring(0, name.indexOf("."));
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyyMMddHHmmss", Locale.getDefault());
			Date date = null;
			try {
				date = formatter.parse(timeStamp);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
			result = formatter.format(date);
		}
		return result;
	}
	// 格式化日期
	private String formatDate(String time, int elapsedSeconds){
		// Parses the stamp, adds elapsedSeconds and reformats the result; a stamp ending in 120000
		// plus 75 s shows 12:01:15.
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyyMMddHHmmss", Locale.getDefault());
		Date date = null;
		try {
			date = formatter.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
		return formatter.format(new Date(date.getTime() + elapsedSeconds * 1000L));
	}
	
	protected String tag =  "VideoPlayer";
	protected boolean playing;
	// 5秒后隐藏控制栏
	public void startHideTimer(){
		// The task runs on the Timer's own thread, so it only sets the flag and sends
		// Hide_Controls for the main thread to change the views.
		hTimer = new Timer();
		hideTask = new TimerTask() {
			
			@Override
			public void run() {
				if (!controlsHidden) {
					controlsHidden = true;
					Message msg = new Message();
					msg.what = Hide_Controls;
					handler.sendMessage(msg);
				}
			}
		};
		hTimer.schedule(hideTask, 5000);
		timerScheduled = true;
	}
	private Timer hTimer = null;
	private  TimerTask hideTask = null;
	private boolean timerScheduled = false;
	/**
	 * A cancelled Timer cannot schedule again, so startHideTimer creates a new one each time;
	 * hTimer is first set by the call in onCreate.
	 */
	public void cancelHideTimer(){
		if (timerScheduled) {
			timerScheduled = false;
		} 
		hTimer.cancel();
	}
	
	private static final int UPDATE_PROGRESS = 1;
	private static final int Hide_Controls = 2;
	private static final int Show_Controls = 3;
	
	private static final int PAUSE_PLAYBACK = 11;
	
	/**
	 * Created with the activity on the main thread, so its messages are handled there and may
	 * touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_PROGRESS:
				// position is read when the runnable runs, not when the message was sent.
				curTimeView.post(new Runnable() {
					@Override
					public void run() {
						int curTime = (int)position;
						seekBar.setProgress(curTime);
						String progress = String.format("%02d:%02d:%02d", 
								curTime/3600, curTime/60%60, curTime%60);
						curTimeView.setText(progress);
						// 当前播放的时间
						dateText.setText(formatDate(timeStamp, curTime));
					}
				});
				
				break;
			case Hide_Controls:
				controlsHidden = true;
				curTimeView.post(new Runnable() {
					@Override
					public void run() {
						int curTime = (int)position;
						seekBar.setProgress(curTime);
						String progress = String.format("%02d:%02d:%02d", 
								curTime/3600, curTime/60%60, curTime%60);
						curTimeView.setText(progress);
					}
				});
				
				topLayout.setVisibility(View.INVISIBLE);
				bottomLayout.setVisibility(View.INVISIBLE);
				break;
			case Show_Controls:
				controlsHidden = false;
				curTimeView.post(new Runnable() {
					@Override
					public void run() {
						int curTime = (int)position;
						seekBar.setProgress(curTime);
						String progress = String.format("%02d:%02d:%02d", 
								curTime/3600, curTime/60%60, curTime%60);
						curTimeView.setText(progress);
					}
				});
				topLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.VISIBLE);
				break;
			case PAUSE_PLAYBACK:
				pausePlayback();
				break;
			default:
				break;
			}
		}
	};

	protected boolean finished = false;
	/**
	 * Posted 1.5 s after the clock reaches the end, to close the file and the audio output and
	 * leave.
	 */
	private Runnable finishAction = new Runnable() {

		@Override
		public void run() {
			// Back may have closed the file and the audio output already.
			if (isFinishing()) {
				return;
			}
			endClock();
			iCamera.iCameraCloseVoice();
			iCamera.iCameraCloseFile();
			VideoPlayer.this.finish();
		}
	}; 
	
	protected boolean autoHideEnabled = true;
	protected boolean firstFrameShown = true;
	// 暂停播放
	public void pausePlayback() {
		// Stores position as offset so the next clock resumes there, then sets stopRequested. The
		// clock thread leaves after its current pass without being joined here.
		playStateButton.setImageResource(R.drawable.bsj);
		pausedAt = position;
		Log.d(tag, "pause time "+pausedAt);
		offset = position;
		
		stopRequested = true;
		playing = false;
		Message msg = new Message();
		msg.what = UPDATE_PROGRESS;
		handler.sendMessage(msg);
	}

	// 继续播放
	public void resumePlayback() {
		// After the end, rewinds offset, position and the display to 0. Otherwise the new clock
		// continues from the offset left by pause or seek.
		stopRequested = false;
		// 如果视频播放完毕
		if (finished) {
			// 重置变量
			finished = false;
			offset = 0;
			position = 0;
			pausedAt = 0;
			// 重置进度条显示
			seekBar.setProgress(0);
			// 重置当前时间
			curTimeView.setText("00:00:00");
			dateText.setText(formatDate(timeStamp, 0));
		}		
		// 计时，获取数据
		startProgressThread();
	}

	protected Thread playThread = null;
	protected Thread idleThread = null;
	
	protected long playStartMillis;
	protected boolean readyToPlay = true;
	protected long resumePosition = 0;  
	/**
	 * super.onBackPressed already finishes the activity; the clock thread is still joined before
	 * the file and the audio output are closed.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		cancelHideTimer();
		endClock();
		iCamera.iCameraCloseFile();
		iCamera.iCameraCloseVoice();
		finish();
	}
}
