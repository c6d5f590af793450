/*
 * Shows the delete_fail_dialog layout, passing true where DeleteConfirmDialog passes false to
 * ignore outside taps.
 */
package com.zennora.icamera;

import android.content.Context;

import com.calvavik.nvdemo.R;

/**
 * 文件删除失败; shown on 1164.
 */
public class DeleteFailDialog extends LayoutDialog {

	public DeleteFailDialog(Context context, int style) {
		super(context, style, R.layout.delete_fail_dialog, true);
	}
}
