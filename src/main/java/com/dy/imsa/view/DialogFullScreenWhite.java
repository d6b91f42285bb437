/*
 * Shows a full-width sheet anchored to the bottom of the screen, with its own animation. Cancel
 * dismisses the sheet. The send-again button runs only the listener a caller sets, so that
 * listener must dismiss the dialog itself if it should close.
 */
package com.dy.imsa.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dy.imsa.R;

/**
 * Sheet at the bottom of the screen offering to send a failed message again, or to cancel.
 */
public class DialogFullScreenWhite extends Dialog {

	public DialogFullScreenWhite(Context ctx) {
		super(ctx, R.style.DialogFullScreen);
		setContentView(R.layout.dialog_fullscreen_white);
		Window w = getWindow();
		w.setGravity(Gravity.BOTTOM);
		w.setWindowAnimations(R.style.DialogFullScreenAnim);
		// Set after setContentView, so the window spans the screen width and is only as tall as
		// its content.
		w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		findViewById(R.id.dialog_fullscreen_white_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setOnSendAgainClickListener(View.OnClickListener l) {
		findViewById(R.id.dialog_fullscreen_white_send_again).setOnClickListener(l);
	}
}
