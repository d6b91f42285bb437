/*
 * Hosts MslChatView for the conversation passed in. The view's photo button opens the system
 * content picker, and the picked image goes back out through the view. The view's receivers are
 * registered in onResume and removed in onPause, so the view gets updates only while the screen is
 * in front.
 */
package com.dy.imsa.msl;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;

import com.dy.imsa.R;
import com.dy.imsa.srv.ImDbI.MsgG;
import com.dy.imsa.util.IMDownloadManager;

/**
 * The chat screen of one conversation (extra "MG"); "isHide" hides the input bar and "color" set
 * to "blue" colours the top bar.
 */
public class MslChatAty extends Activity {
	/**
	 * Request code that onActivityResult matches to tell a picked image apart from other results.
	 */
	protected static final int REQ_PICK_IMG = 1;

	protected MslChatView cview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msl_chat_aty);

		Intent it = getIntent();
		MsgG mg = (MsgG) it.getSerializableExtra("MG");
		cview = (MslChatView) findViewById(R.id.msl_chat_rview);
		cview.setIMDownloadManager(IMDownloadManager.getInstance(this));
		cview.init(mg);
		if (it.getBooleanExtra("isHide", false)) {
			cview.hideBottom();
		}
		if ("blue".equals(it.getStringExtra("color"))) {
			cview.setTopBarColorBlue();
		}
		cview.sendPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
				pick.setType("image/*");
				startActivityForResult(pick, REQ_PICK_IMG);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with unregRec in onPause, so each resume's registration is balanced by the next
		// pause.
		cview.regRec();
		IM.chkUnread();
	}

	@Override
	protected void onPause() {
		cview.unregRec();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		super.onActivityResult(req, res, data);
		// Skips a cancelled pick, and a pick that returned no uri.
		if (req == REQ_PICK_IMG && res == RESULT_OK && data != null && data.getData() != null) {
			Uri uri = data.getData();
			// The uri is passed along with pathOf's result, because for a content uri pathOf can
			// return null or only a display name.
			cview.sendImg(uri, pathOf(uri));
		}
	}

	/**
	 * The file path of a file uri, else the display name the content provider gives, else null.
	 */
	protected String pathOf(Uri uri) {
		// A file uri already carries its path.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// Asks only for the display name column. c is null when the provider gives no cursor.
		Cursor c = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
