package com.zennora.icamera;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.calvavik.nvdemo.R;

/**
 * An effect mode on/off, shaped like RoadWarningDialog.
 * "On" sends the effect's mode command and "off" the normal mode (2003),
 * the same commands as MainActivity's mode list.
 */
public class EffectModeDialog extends LayoutDialog {
	private NavigationSocket navigationSocket;
	private int onId;
	private int offId;
	private int onCommand;
	private ImageView onView;
	private ImageView offView;
	private Handler dismissHandler = new Handler();

	public EffectModeDialog(Context context, int style, NavigationSocket navigationSocket,
			int layout, int onId, int offId, int onCommand) {
		super(context, style, layout, true);
		this.navigationSocket = navigationSocket;
		this.onId = onId;
		this.offId = offId;
		this.onCommand = onCommand;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera's state is not kept in the app, so neither image starts selected.
		onView = (ImageView) findViewById(onId);
		offView = (ImageView) findViewById(offId);
		onView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigationSocket.sendCommand(onCommand);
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
}
