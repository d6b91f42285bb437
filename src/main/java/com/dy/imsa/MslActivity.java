/*
 * Hosts the MsL view from the layout and initialises it once on creation. Its receiver is
 * registered in onResume and unregistered in onPause, so it listens only while the screen is in
 * front. Unread messages are rechecked on every resume.
 */
package com.dy.imsa;

import android.app.Activity;
import android.os.Bundle;

import com.dy.imsa.msl.IM;
import com.dy.imsa.msl.MsL;

public class MslActivity extends Activity {

	protected MsL msl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msl);

		msl = (MsL) findViewById(R.id.msl_rview);
		msl.init();
	}

	@Override
	protected void onPause() {
		msl.unregRec();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		msl.regRec();
		IM.chkUnread();
	}
}
