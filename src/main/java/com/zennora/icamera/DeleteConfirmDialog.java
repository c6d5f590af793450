package com.zennora.icamera;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.calvavik.nvdemo.R;

/**
 * 确认删除当前文件; laid out like TfDialog, whose ids MainActivity also looks up here.
 */
public class DeleteConfirmDialog extends LayoutDialog {

	private NavigationSocket navigationSocket;
	private Button confirmButton;
	private Button cancelButton;
	public DeleteConfirmDialog(Context context, int style, NavigationSocket navigationSocket) {
		// Outside taps are ignored, so the dialog closes only through its two buttons.
		super(context, style, R.layout.delete_confirm_dialog, false);
		this.navigationSocket = navigationSocket;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		confirmButton = (Button) findViewById(R.id.iv_confirm);
		cancelButton = (Button) findViewById(R.id.iv_cancel);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Command 32 deletes the current file; the camera answers with 1144, then 1154
				// or 1164.
				navigationSocket.sendCommand(32);
				dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
