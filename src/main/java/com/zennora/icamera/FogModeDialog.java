package com.zennora.icamera;

import android.content.Context;

import com.calvavik.nvdemo.R;

/**
 * 透雾模式 on/off: "on" sends the fog effect mode (2005).
 */
public class FogModeDialog extends EffectModeDialog {

	public FogModeDialog(Context context, int style, NavigationSocket navigationSocket) {
		super(context, style, navigationSocket, R.layout.fog_mode_dialog, R.id.iv_fog_on, R.id.iv_fog_off, 2005);
	}
}
