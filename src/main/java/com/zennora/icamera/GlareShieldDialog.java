package com.zennora.icamera;

import android.content.Context;

import com.calvavik.nvdemo.R;

/**
 * 防眩光模式 on/off: "on" sends the glare effect mode (2006).
 */
public class GlareShieldDialog extends EffectModeDialog {

	public GlareShieldDialog(Context context, int style, NavigationSocket navigationSocket) {
		super(context, style, navigationSocket, R.layout.glare_shield_dialog, R.id.iv_glare_on, R.id.iv_glare_off, 2006);
	}
}
