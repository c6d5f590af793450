/*
 * Shows a two-icon chooser for the road warning. On creation both icons are painted from the
 * static NavigationSocket.roadWarningOn flag. Tapping either icon sends a command through the
 * supplied socket, swaps the icons to match the choice, and closes the dialog half a second later
 * through dismissRunnable and dismissHandler. show() widens the window to 70% of the screen width.
 */
package com.zennora.icamera;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.calvavik.nvdemo.R;

public class RoadWarningDialog extends Dialog {
	private boolean isOn = false;
	private NavigationSocket navigationSocket;
	private ImageView onRoadView;// 道偏离警告开启图标;
	private ImageView offRoadView;// 道偏离警告关闭图标;

	public RoadWarningDialog(Context context, int style,
			NavigationSocket navigationSocket) {
		super(context, style);
		this.navigationSocket = navigationSocket;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.roadwarning_dialog);
		setCanceledOnTouchOutside(true);
		// updateImages also looks up both views, so it must run before setupClickListeners, which
		// attaches listeners to them.
		updateImages(); // 更新图片
		setupClickListeners();// 定义点击事件;
	}

	/**
	 * 显示道偏离警告图片
	 */
	private void updateImages() {
		Log.e("", "isOn=" + isOn);
		onRoadView = (ImageView) findViewById(R.id.iv_on_road);
		offRoadView = (ImageView) findViewById(R.id.iv_off_road);
		// The same two drawables are swapped between the views, so whichever view is selected
		// shows on_road.
		if (NavigationSocket.roadWarningOn) {
			onRoadView.setImageResource(R.drawable.on_road);
			offRoadView.setImageResource(R.drawable.off_road);
		} else {
			onRoadView.setImageResource(R.drawable.off_road);
			offRoadView.setImageResource(R.drawable.on_road);
		}
	}

	/**
	 * 定义单击事件;
	 */
	private void setupClickListeners() {
		onRoadView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Command 41 is sent before the icons change; the dialog stays open until the
				// delayed dismiss.
				navigationSocket.sendCommand(41);
				onRoadView.setImageResource(R.drawable.on_road);
				offRoadView.setImageResource(R.drawable.off_road);
				// The 500 ms delay leaves the swapped icons on screen before the dialog closes.
				dismissHandler.postDelayed(dismissRunnable, 500);
			}
		});

		offRoadView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				navigationSocket.sendCommand(42);
				onRoadView.setImageResource(R.drawable.off_road);
				offRoadView.setImageResource(R.drawable.on_road);
				dismissHandler.postDelayed(dismissRunnable, 500);
			}
		});
	}

	private Runnable dismissRunnable = new Runnable() {

		@Override
		public void run() {
			dismissHandler.sendEmptyMessage(0x01);
		}
	};

	/**
	 * This handler is created at construction with no Looper argument, so it runs on the
	 * constructing thread's looper. It dismisses on any message and does not check the 0x01 code.
	 */
	Handler dismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			RoadWarningDialog.this.dismiss();
		};
	};

	@SuppressLint("NewApi")
	@Override
	public void show() {
		WindowManager wManager = (WindowManager) getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Point point = new Point();
		wManager.getDefaultDisplay().getSize(point);
		super.show();
		// The window width is taken from the display size; e.g. a 1080 px wide display gives 1080
		// * 7 / 10 = 756 px, and the height wraps the content.
		getWindow().setLayout(point.x * 7 / 10, WindowManager.LayoutParams.WRAP_CONTENT);
	}
}
