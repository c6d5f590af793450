package com.zennora.icamera;

import android.content.Context;

import com.calvavik.nvdemo.R;

/**
 * 正在删除文件; shown on 1144 and closed by the caller on 1154 or 1164, so a touch outside
 * does not close it.
 */
public class DeletingFileDialog extends LayoutDialog {

	public DeletingFileDialog(Context context, int style) {
		super(context, style, R.layout.deleting_file_dialog, false);
	}
}
