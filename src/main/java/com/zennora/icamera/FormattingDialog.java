package com.zennora.icamera;

import android.content.Context;

import com.calvavik.nvdemo.R;

/**
 * 正在格式化TF卡; shown on 1114 and closed by the caller on 1124 or 1134, so a touch outside
 * does not close it.
 */
public class FormattingDialog extends LayoutDialog {

	public FormattingDialog(Context context, int style) {
		super(context, style, R.layout.formatting_dialog, false);
	}
}
