/*
 * Builds the dialog reporting a finished TF card format; a touch outside cancels it.
 */
package com.zennora.icamera;

import android.content.Context;

import com.calvavik.nvdemo.R;

/**
 * 格式化TF卡完成; shown on 1124.
 */
public class FormatCompleteDialog extends LayoutDialog {

	public FormatCompleteDialog(Context context, int style) {
		super(context, style, R.layout.format_complete_dialog, true);
	}
}
