package com.dy.imsa.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dy.imsa.R;

/**
 * Small pop-up shown at a chat bubble: type 0 for a text message, 1 for a file message.
 */
public class DialogForMessage extends Dialog {

	public DialogForMessage(Context ctx, int type) {
		super(ctx, R.style.DialogForMessage);
		setContentView(type == 1 ? R.layout.dialog_for_message_file : R.layout.dialog_for_message);
		setCanceledOnTouchOutside(true);
	}

	public void setFileOpenClickListener(View.OnClickListener l) {
		View open = findViewById(R.id.dialog_for_message_file_open);
		if (open != null) {
			open.setOnClickListener(l);
		}
	}

	/**
	 * Places the dialog's top left corner at the given screen position.
	 */
	public void setLocation(Context ctx, int[] location) {
		Window w = getWindow();
		w.setGravity(Gravity.TOP | Gravity.LEFT);
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = location[0];
		lp.y = location[1];
		w.setAttributes(lp);
	}
}
