/*
 * Shows a version string in a dialog that closes when the text or the area outside it is tapped;
 * show() sizes it to 70% of the screen width.
 */
package com.zennora.icamera;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.calvavik.nvdemo.R;

public class VersionDialog extends Dialog {
	private TextView versionText;

	public VersionDialog(Context context, int style) {
		super(context, style);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version_dialog);
		setCanceledOnTouchOutside(true);
		// bindViews must come first because setListeners attaches to versionText.
		bindViews();
		setListeners();
	}

	/**
	 * 绑定控件;
	 */
	private void bindViews() {
		versionText = (TextView) findViewById(R.id.tv_version);
	}
	
	/**
	 * versionText is bound only in onCreate, so call this after the dialog has been created, for
	 * example after show(); before that there is no view to set.
	 */
	public void setVersion(String text){
		versionText.setText(text);
	}

	/**
	 * 设定监听器
	 */
	private void setListeners() {
		versionText.setOnClickListener(new View.OnClickListener() {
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
		getWindow().setLayout(point.x * 7 / 10, WindowManager.LayoutParams.WRAP_CONTENT);
	}
}
