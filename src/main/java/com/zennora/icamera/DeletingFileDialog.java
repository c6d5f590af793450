package com.zennora.icamera;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.WindowManager;

import com.calvavik.nvdemo.R;

/**
 * 正在删除文件; shown on 1144 and closed by the caller on 1154 or 1164, so a touch outside
 * does not close it.
 */
public class DeletingFileDialog extends Dialog {

	public DeletingFileDialog(Context context, int style) {
		super(context, style);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deleting_file_dialog);
		setCanceledOnTouchOutside(false);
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
