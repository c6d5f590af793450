/*
 * Plays a recorded video through MjpegView and IMjpegOperation, with a seek bar, elapsed and total
 * time, and a clock label built from the timestamp digits in the file name. onCreate opens the
 * file, reads its length and calls startPlayback, which starts a timing thread. That thread
 * computes the position as seekOffset plus elapsed wall time and sends handler messages to redraw
 * each whole second. Its first pass sends message 11, so playback pauses right after opening until
 * the user presses play. Pausing stops and joins the thread and saves its position in seekOffset,
 * and resuming starts a new thread from there. Reaching the end sets seekPending and closes the
 * screen 1.5 s later.
 */
package com.tallator.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvavik.mjpeg.api.IMjpegOperation;
import com.calvavik.mjpeg.view.MjpegView;
import com.calvavik.nvdemo.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Description: 录像播放，可以拖动进度条进行跳转。
 */
public class VideoPlayerActivity extends Activity {

	// 界面相关
	private TextView titleText = null;
	private ImageView backButton = null;
	private ImageView playStateButton = null;
	private TextView currentTimeText = null;
	private TextView totalTimeText = null;
	private SeekBar seekBar = null;
	private ImageView stateIcon = null;

	// 播放状态
	private String videoPath = "";
	/**
	 * Shared with the timing thread, whose loop ends once this is set; volatile so that thread
	 * sees the change.
	 */
	private volatile boolean stopped = false;
	/**
	 * Length rounded up to whole seconds; it is also the seek bar maximum.
	 */
	private int totalSeconds = 0;
	private double pausedAt = 0;
	/**
	 * Written by the timing thread and read on the main thread by the handler's runnables.
	 */
	private volatile double positionSeconds = 0.0f;
	/**
	 * Position in seconds that the timing thread counts on from. Pause, drags and seeks set it,
	 * and a replay after the end resets it to zero.
	 */
	protected volatile double seekOffset = 0.0f;
	/**
	 * Set when the timing loop reaches the end, so the next resumePlayback rewinds to zero before
	 * restarting.
	 */
	protected volatile boolean seekPending = false;
	/**
	 * Wall time that elapsed time is measured from; a drag rebases it to nowMillis.
	 */
	protected volatile long startMillis = 0;
	/**
	 * Last wall time sampled by the timing loop.
	 */
	protected volatile long nowMillis = 0;

	protected long playStartMillis;

	private MjpegView mjpegView;
	private IMjpegOperation mjpegOperation;

	protected boolean playing;

	protected long lastPosition;

	// 控制栏是否隐藏
	protected boolean controlsHidden = false;
	// 是否第一次进入activity
	protected boolean firstStart = true;
	// 播放线程，更新进度条线程
	protected Thread playerThread = null, progressThread = null;
	// start按钮是否为用户手动点击
	protected boolean userStarted = true;

	// 上层布局,下层布局
	private RelativeLayout topLayout = null;
	private RelativeLayout bottomLayout = null;
	private TextView timeLabel;
	private String startTimeText = "";
	private String fileTimestamp = ""; // 格式为yyyyMMddHHmmss

	protected long resumeOffset = 0;// 暂停时记录的播放位置

	// 判断是否处于暂停状态
	protected boolean paused = true;
	// 控制栏隐藏的时候的定时器
	private Timer hideTimer = null;
	private TimerTask hideTask = null;
	private boolean hideScheduled = false;

	protected String logTag = "VideoPlayer";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 无休眠
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videoplayer);

		// 获取实例
		mjpegOperation = IMjpegOperation.getInstance();

		// 设置界面
		videoPath = getIntent().getStringExtra("videoPath").replace(".jpg", ".mp4");
		Log.e(logTag, "--CurVideoPath--==" + videoPath);
		File file = new File(videoPath);
		Log.e(logTag, "文件的长度" + videoPath + ":" + file.length());
		String fileName = file.getName();
		// 初始化控件
		findViews();
		// 设置视频播放开始时间
		startTimeText = getFileStartTime();
		// 设置显示区域
		timeLabel.setText(startTimeText);
		mjpegOperation.iCameraOpenFile(videoPath, false);
        // 获取录像的时长，单位是毫秒
        int totalTime = mjpegOperation.iCameraGetTotalTime();
        /***录像总时间不大于0***/
        if(totalTime<=0){
            Toast.makeText(VideoPlayerActivity.this,R.string.recording_time_too_short_no_play,Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Rounds up, e.g. 61200 ms gives 61.2 and so 62 seconds, and a 1 ms file still counts as 1
        // second.
        totalSeconds = (int) Math.ceil(totalTime / 1000.0);
        Log.e(logTag, "--totaltime--==" + totalSeconds);
        // The timing thread's first pass posts message 11, which pauses playback once onCreate
        // returns and the main thread handles it.
        startPlayback();
        seekBar.setMax(totalSeconds);
        seekBar.setProgress(0);
        // e.g. 3725 seconds gives /01:02:05.
        String timestamp = String.format("/%02d:%02d:%02d",totalSeconds / 3600, totalSeconds / 60 % 60, totalSeconds % 60);
        totalTimeText.setText(timestamp);//录像总时间转为时分秒
        currentTimeText.setText("00:00:00");

        this.titleText.setText(fileName);
        // Hides the controls two seconds after the screen opens.
        scheduleControlsHide();

    }

    /**
     * 初始化控件
     */
    private void findViews() {
        mjpegView = (MjpegView) findViewById(R.id.mjv_playback);
        this.titleText = (TextView) findViewById(R.id.cm215_videoplayer_title);
        backButton = (ImageView) findViewById(R.id.cm215_videoplayer_back);
        playStateButton = (ImageView) findViewById(R.id.cm215_videoplayer_play_state);
        stateIcon = (ImageView) findViewById(R.id.cm215_videoplayer_state);
        currentTimeText = (TextView) findViewById(R.id.cm215_videoplayer_curtime);
        totalTimeText = (TextView) findViewById(R.id.cm215_videoplayer_totaltime);
        seekBar = (SeekBar) findViewById(R.id.cm215_videoplayer_seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekListener());
        topLayout = (RelativeLayout) findViewById(R.id.cm215_videoplayer_top_layout);
        bottomLayout = (RelativeLayout) findViewById(R.id.cm215_videoplayer_bottom_timebar_layout);

        backButton.setOnClickListener(new ControlClickListener());
        stateIcon.setOnClickListener(new ControlClickListener());
        mjpegView.setOnClickListener(new ControlClickListener());

		timeLabel = (TextView) findViewById(R.id.tv_VideoPlayer_Time);

        playStateButton.setOnClickListener(new ControlClickListener());

    }

    /**
     * 控制控件点击监听器
     */
    private class ControlClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // 返回按钮
                case R.id.cm215_videoplayer_back: {
                    cancelControlsHide();

                    // Ends the timing loop before closing so its thread stops.
                    stopped = true;
                    finish();
                    break;
                }
                // 播放按钮
                case R.id.cm215_videoplayer_state: {
                    if(totalSeconds==0){
                        Toast.makeText(VideoPlayerActivity.this,R.string.video_damaged_no_play,Toast.LENGTH_SHORT).show();
                        return;
                    }
                    playing = true;
                    stopped = false;
                    playStateButton.setImageResource(R.drawable.bjx);
                    // Starts a new timing thread that counts on from seekOffset, or from zero
                    // after the end was reached.
                    resumePlayback();
                    playStartMillis = System.currentTimeMillis();
                    stateIcon.setVisibility(View.GONE);
                    paused = false;
                }
                break;
                // 点击进行暂停或恢复
                case R.id.cm215_videoplayer_play_state: {
                    cancelControlsHide();

                    // While the controls are hidden, a tap on this button does nothing.
                    if (controlsHidden) {
                        // GUI被隐藏的时候					
                    } else {
                        userStarted = false;

                        if (paused) {
                            if (totalSeconds == 0) {
                                Toast.makeText(VideoPlayerActivity.this, R.string.video_damaged_no_play, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            playing = true;
                            stopped = false;
                            playStateButton.setImageResource(R.drawable.bjx);

                            resumePlayback();
                            playStartMillis = System.currentTimeMillis();
                            stateIcon.setVisibility(View.GONE);
                            paused = false;

                            Log.e(logTag, "---------播放-------");
                        } else {
                            pausePlayback();
                            stopped = true;
                            playing = false;
                            playStateButton.setImageResource(R.drawable.bsj);

                            // 记住当前播放的位置
                            resumeOffset = lastPosition;
                            stateIcon.setVisibility(View.VISIBLE);

                            paused = true;

                            Log.e(logTag, "-------暂停-------");
                        }
                    }
                }
                break;
                case R.id.cm215_videoplayer_bottom_timebar_layout: {
                    mjpegView.setFocusable(false);
                }
                break;
                // Tapping the video toggles the controls. Showing goes through message 3, which
                // also refreshes the time text; hiding is done directly.
                case R.id.mjv_playback: {
                    cancelControlsHide();
                    // 显示播放界面
                    if (controlsHidden) {
                        Message message = Message.obtain();
                        message.what = 3;
                        handler.sendMessage(message);

                        controlsHidden = false;
                    } else {
                        controlsHidden = true;
                        topLayout.setVisibility(View.INVISIBLE);
                        bottomLayout.setVisibility(View.INVISIBLE);
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    // 进度条变化
    private class SeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // This runs both for user drags and for the setProgress calls made from the handler.
            // Only a drag rebases the timing loop, so the position counts on from the bar's value;
            // the handler's whole seconds would drop the fraction already played.
            if (fromUser) {
                startMillis = nowMillis;
                seekOffset = progress;
            }
            VideoPlayerActivity.this.seekBar.setProgress(progress);

            // After the end was reached, any progress change clears the end flag and stopped and
            // takes the bar's value as the offset, so resumePlayback no longer rewinds to zero.
            if (seekPending) {
                seekPending = false;
                stopped = false;
                seekOffset = progress;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int totalPosition = mjpegOperation.vedioGetTotalPos();
            // No seek is made when the library reports no positions.
            if (totalPosition > 0) {
                seekOffset = seekBar.getProgress();
                // Converts seconds to the library's position units in proportion, e.g. 30 s of 120
                // s with 4800 total positions gives 1200.
                int position = (int) ((float) seekOffset / totalSeconds * totalPosition);
                Log.e("AAA", "总pos：" + totalPosition);
                Log.e("AAA", "当前pos：" + position);
                mjpegOperation.vedioSeek(position, totalPosition);
            }
        }

    }

	// 完成以后直接退出activity
	private Runnable finishTask = new Runnable() {
		@Override
		public void run() {
			// Posted by the timing loop 1.5 s after the end is reached.
			VideoPlayerActivity.this.finish();
		}
	};

	// 更新进度条
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message codes: 1 refreshes the bar, time and clock label; 11 pauses and is sent once
			// by the first timing loop; 2 hides the controls; 3 shows them. Messages come from the
			// timing and timer threads and are handled on the main thread.
			switch (msg.what) {
				case 1: {
					// 更新进度显示
					currentTimeText.post(new Runnable() {
						@Override
						public void run() {
							// Truncated to whole seconds, e.g. 65.8 gives 65 and shows 00:01:05.
							int currentPosition = (int) positionSeconds;
							seekBar.setProgress(currentPosition);
							String timestamp = String.format(
									"%02d:%02d:%02d",
									currentPosition / 3600,
									currentPosition / 60 % 60,
									currentPosition % 60);
							currentTimeText.setText(timestamp);
							// The elapsed seconds are added to the time parsed from the
							// yyyyMMddHHmmss digits taken from the file name.
							timeLabel.setText(formatTimestamp(fileTimestamp, currentPosition));
						}
					});
				}
				break;
				case 11: {
					pausePlayback();
				}
				break;
				case 2: {
					controlsHidden = true;

					currentTimeText.post(new Runnable() {
						@Override
						public void run() {
							int currentPosition = (int) positionSeconds;
							seekBar.setProgress(currentPosition);
							String timestamp = String.format(
									"%02d:%02d:%02d",
									currentPosition / 3600,
									currentPosition / 60 % 60,
									currentPosition % 60);
							currentTimeText.setText(timestamp);
						}
					});

					topLayout.setVisibility(View.INVISIBLE);
					bottomLayout.setVisibility(View.INVISIBLE);
				}
				break;
				case 3: {
					controlsHidden = false;

					currentTimeText.post(new Runnable() {
						@Override
						public void run() {
							int currentPosition = (int) positionSeconds;
							seekBar.setProgress(currentPosition);
							String timestamp = String.format(
									"%02d:%02d:%02d",
									currentPosition / 3600,
									currentPosition / 60 % 60,
									currentPosition % 60);
							currentTimeText.setText(timestamp);
						}
					});

					topLayout.setVisibility(View.VISIBLE);
					bottomLayout.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};

	/**
	 * Starts a fresh timing thread on each call, so the previous one must already have ended, as
	 * pausePlayback ensures by joining it. When a path is set, it also asks the library to play.
	 */
	public void startPlayback() {
		// 更新进度条线程
		progressThread = new Thread() {
			@Override
			public void run() {
				Date now = new Date(System.currentTimeMillis());
				// Elapsed time is measured from this thread's start, so the position is seekOffset
				// plus the seconds since then.
				startMillis = now.getTime();
				positionSeconds = 0.0;
				// Starting at 0 means that a resume from e.g. 12.4 s sends an update on the first
				// pass.
				int shownSecond = 0;
				playing = true;

				while (!stopped) {
					now = new Date(System.currentTimeMillis());
					nowMillis = now.getTime();
					// e.g. seekOffset 12.4 with 3500 ms elapsed gives 15.9 s.
					positionSeconds = seekOffset + (nowMillis - startMillis)
							/ 1000.0;
					int wholeSecond = (int) positionSeconds;
					// Only a change of whole second sends a message, so the bar is redrawn about
					// once a second rather than on every pass.
					if (wholeSecond != shownSecond) {
						shownSecond = wholeSecond;

						Message message = Message.obtain();
						message.what = 1;
						handler.sendMessage(message);
					}
					// At or past the end, seekPending makes the next resume start from zero, and
					// finishTask closes the screen 1.5 s later.
					if (positionSeconds >= totalSeconds) {
						seekPending = true;
						stopped = true;
						playing = false;
						handler.postDelayed(finishTask, 1500);
						break;
					}

					// Only the first thread since the activity opened does this, so the video
					// starts paused after onCreate.
					if (firstStart) {
						firstStart = false;
						Message message = Message.obtain();
						message.what = 11;
						handler.sendMessage(message);
					}
				}
			}
		};
		progressThread.start();

		// 不为空的时候播放视频
		if (!videoPath.equals("")) {
			mjpegOperation.PlayVedioThread();
		}
	}

	/**
	 * Takes the file name up to its first dot as yyyyMMddHHmmss digits, keeps them in
	 * fileTimestamp for the running clock label, and returns them reformatted as yyyy-MM-dd
	 * HH:mm:ss. The name must contain a dot.
	 */
	private String getFileStartTime() {
		// 如果视频路径为空，则返回空字符串
		String startTimeString = "";
		if (videoPath != null) {
			// 从视频路径中获取视频文件名
			File videoFile = new File(videoPath);
			String videoFileName = videoFile.getName();
			// 得到视频时间yyyyMMddHHmmss
			fileTimestamp = videoFileName.substring(0,
					videoFileName.indexOf("."));
			Date date = null;
			SimpleDateFormat fileNameFormat;
			SimpleDateFormat displayFormat;
			try {
				/**
				 * 得到视频时间yyyyMMddHHmmss，先解析为Date，再转为String
				 *
				 * SimpleDateFormat(pattern) 需要传入的是等同格式的表达式
				 */
				fileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss",
						Locale.getDefault());
				date = fileNameFormat.parse(fileTimestamp);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			displayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.getDefault());
			startTimeString = displayFormat.format(date);
		}
		return startTimeString;
	}

	/**
	 * Parses the digits again on each call and adds the elapsed seconds, e.g. 90 seconds after
	 * 14:30:00 gives 14:31:30, carrying into hours and days as Date arithmetic does.
	 */
	private String formatTimestamp(String timestampDigits, int elapsedSeconds) {
		SimpleDateFormat fileNameFormat;
		SimpleDateFormat displayFormat;
		Date date = null;
		try {
			fileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss",
					Locale.getDefault());
			date = fileNameFormat.parse(timestampDigits);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		displayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		// The long multiplier keeps large second counts from overflowing int.
		return displayFormat.format(new Date(date.getTime() + elapsedSeconds * 1000L));
	}

	/**
	 * Creates a new Timer on each call, whose one task hides the controls 2 s later through
	 * message 2 unless they are already hidden.
	 */
	public void scheduleControlsHide() {
		hideTimer = new Timer();
		hideTask = new TimerTask() {
			@Override
			public void run() {
				if (!controlsHidden) {
					// Set on the timer thread before sending, so the message is not sent again for
					// controls that are already hidden.
					controlsHidden = true;
					Message message = Message.obtain();
					message.what = 2;
					handler.sendMessage(message);
				}
			}
		};
		hideTimer.schedule(hideTask, 2000);
		hideScheduled = true;
	}

	public void cancelControlsHide() {
		if (hideScheduled) {
			hideScheduled = false;
		}
		// Timer.cancel drops the pending hide and ends the timer's thread, and a cancelled Timer
		// takes no new tasks, so only a new scheduleControlsHide call hides the controls
		// automatically again.
		hideTimer.cancel();
	}

	/**
	 * Runs on the main thread from the play button, message 11 and onStop.
	 */
	public void pausePlayback() {
		playStateButton.setImageResource(R.drawable.bsj);

		// Saving the position as seekOffset lets the next startPlayback continue counting from
		// here. Setting stopped ends the timing loop, and its last pass is waited out, so it
		// does not count on from the new offset.
		stopped = true;
		try {
			// Blocks the main thread until the timing loop sees stopped and returns, so
			// positionSeconds below holds its final value.
			progressThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		pausedAt = positionSeconds;
		Log.d(logTag, "pause time "+ pausedAt);
		seekOffset = positionSeconds;
		playing = false;
		// Message 1 redraws the bar and labels at the saved position.
		Message message = Message.obtain();
		message.what = 1;
		handler.sendMessage(message);

		mjpegOperation.stopVideoPlay();
	}

	public void resumePlayback() {
		// Cleared before startPlayback so the new loop runs.
		stopped = false;
		// After the end, the position, bar and labels are rewound to zero. Otherwise the new
		// thread counts on from seekOffset, e.g. 12.4 s after a pause.
		if (seekPending) {
			seekPending = false;
			seekOffset = 0.0f;
			positionSeconds = 0.0f;
			pausedAt = 0.0f;
			seekBar.setProgress(0);
			currentTimeText.setText("00:00:00");

			timeLabel.setText(formatTimestamp(fileTimestamp, 0));
		}

		startPlayback();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The stopped flag ends the timing loop before the screen closes.
		cancelControlsHide();

		stopped = true;
		finish();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Goes on playing where onStop paused, unless the user had paused.
		if (!paused) {
			playStateButton.setImageResource(R.drawable.bjx);
			resumePlayback();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the library's playback even when the user had paused.
		mjpegOperation.stopVideoPlay();
		// The timing loop pauses with the screen, so it does not run on unseen and close the
		// screen at the end of the file.
		if (!paused) {
			pausePlayback();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the hide timer's thread; onCreate leaves it unset for a file too short to play.
		if (hideTimer != null) {
			hideTimer.cancel();
		}
	}
}
