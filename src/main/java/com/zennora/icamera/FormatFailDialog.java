/*
 * Builds the dialog reporting a failed TF card format; a touch outside cancels it.
 */
package com.zennora.icamera;

import android.content.Context;

import com.calvavik.nvdemo.R;

/**
 * 格式化TF卡失败; shown on 1134.
 */
public class FormatFailDialog extends LayoutDialog {

	public FormatFailDialog(Context context, int style) {
		super(context, style, R.layout.format_fail_dialog, true);
	}
}
