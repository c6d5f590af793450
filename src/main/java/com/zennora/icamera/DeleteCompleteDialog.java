/*
 * Shows the delete_complete_dialog layout, passing true where DeletingFileDialog passes false to
 * ignore outside touches.
 */
package com.zennora.icamera;

import android.content.Context;

import com.calvavik.nvdemo.R;

/**
 * 文件删除完成; shown on 1154.
 */
public class DeleteCompleteDialog extends LayoutDialog {

	public DeleteCompleteDialog(Context context, int style) {
		super(context, style, R.layout.delete_complete_dialog, true);
	}
}
