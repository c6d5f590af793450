package com.zennora.icamera;

import android.app.Dialog;
import android.content.Context;

/**
 * Full-screen dialog (R.style.Dialog_Fullscreen). MainActivity only creates and cancels it; it is
 * never shown, so it has no layout.
 */
public class FullscreenDialog extends Dialog {

	public FullscreenDialog(Context context, int style) {
		super(context, style);
	}
}
