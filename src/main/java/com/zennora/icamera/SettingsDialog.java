package com.zennora.icamera;

import android.app.Dialog;
import android.content.Context;

/**
 * Settings dialog. MainActivity only creates it and sets a dismiss listener; it is never shown,
 * so it has no layout and does not use the socket.
 */
public class SettingsDialog extends Dialog {

	public SettingsDialog(Context context, int style, NavigationSocket navigationSocket) {
		super(context, style);
	}
}
