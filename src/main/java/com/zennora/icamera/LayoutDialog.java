package com.zennora.icamera;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * A dialog that shows its own layout, 70% of the display wide, as the other dialogs.
 */
public class LayoutDialog extends Dialog {
	private int layout;
	private boolean cancelOnTouchOutside;

	public LayoutDialog(Context context, int style, int layout, boolean cancelOnTouchOutside) {
		super(context, style);
		this.layout = layout;
		this.cancelOnTouchOutside = cancelOnTouchOutside;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		setCanceledOnTouchOutside(cancelOnTouchOutside);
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
