package com.zennora.icamera;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.WindowManager;

import com.calvavik.nvdemo.R;

/**
 * 文件删除失败; shown on 1164.
 */
public class DeleteFailDialog extends Dialog {

	public DeleteFailDialog(Context context, int style) {
		super(context, style);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete_fail_dialog);
		setCanceledOnTouchOutside(true);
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
