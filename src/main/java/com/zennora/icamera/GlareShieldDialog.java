package com.zennora.icamera;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.calvavik.nvdemo.R;

/**
 * 防眩光模式 on/off, shaped like RoadWarningDialog.
 * "On" sends the glare effect mode (2006) and "off" the normal mode (2003),
 * the same commands as MainActivity's mode list.
 */
public class GlareShieldDialog extends Dialog {
	private NavigationSocket navigationSocket;
	private ImageView onView;
	private ImageView offView;
	private Handler dismissHandler = new Handler();

	public GlareShieldDialog(Context context, int style,
			NavigationSocket navigationSocket) {
		super(context, style);
		this.navigationSocket = navigationSocket;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.glare_shield_dialog);
		setCanceledOnTouchOutside(true);
		// The camera's state is not kept in the app, so neither image starts selected.
		onView = (ImageView) findViewById(R.id.iv_glare_on);
		offView = (ImageView) findViewById(R.id.iv_glare_off);
		onView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigationSocket.sendCommand(2006);
				onView.setImageResource(R.drawable.on_road);
				offView.setImageResource(R.drawable.off_road);
				dismissLater();
			}
		});
		offView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigationSocket.sendCommand(2003);
				onView.setImageResource(R.drawable.off_road);
				offView.setImageResource(R.drawable.on_road);
				dismissLater();
			}
		});
	}

	/**
	 * Dismissing 500 ms later lets the new image be seen first.
	 */
	private void dismissLater() {
		dismissHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		}, 500);
	}

	@SuppressLint("NewApi")
	@Override
	public void show() {
		WindowManager wManager = (WindowManager) getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Point point = new Point();
		wManager.getDefaultDisplay().getSize(point);
		super.show();
		// 70% of display width, as in the other dialogs.
		getWindow().setLayout(point.x * 7 / 10, WindowManager.LayoutParams.WRAP_CONTENT);
	}
}
