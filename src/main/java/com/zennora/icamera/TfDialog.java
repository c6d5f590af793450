/*
 * Shows a confirmation dialog. Confirm sends command 31 through the given NavigationSocket and
 * then closes the dialog, while cancel only closes it. Touches outside do not dismiss it, so one
 * of the two buttons has to be pressed. show() sizes the dialog to 70% of the screen width.
 */
package com.zennora.icamera;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.calvavik.nvdemo.R;

public class TfDialog extends Dialog {

	private NavigationSocket navigationSocket;
	private Button confirmButton;
	private Button cancelButton;
	public TfDialog(Context context, int style,NavigationSocket navigationSocket) {
		super(context, style);
		this.navigationSocket = navigationSocket;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tf_dialog);
		setCanceledOnTouchOutside(false);
		// The buttons must be bound before setListeners attaches handlers to them.
		bindViews();
		setListeners();
	}

	/**
	 * 绑定控件;
	 */
	private void bindViews() {
		confirmButton = (Button) findViewById(R.id.iv_confirm);
		cancelButton = (Button) findViewById(R.id.iv_cancel);
	}

	/**
	 * 设定监听器
	 */
	private void setListeners() {
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigationSocket.sendCommand(31);
				dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@SuppressLint("NewApi")
	@Override
	public void show() {
		WindowManager wManager = (WindowManager) getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Point point = new Point();
		wManager.getDefaultDisplay().getSize(point);
		super.show();
		// The layout is applied after super.show(); e.g. an 800 px display width gives 800 * 7 /
		// 10 = 560 px.
		getWindow().setLayout(point.x * 7 / 10, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
