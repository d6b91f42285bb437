// Stand-in for the org.cny.awf framework's activity base, which no registry serves: a plain Activity.
package org.cny.awf.base;

import android.app.Activity;
import android.os.Bundle;

import org.cny.awf.net.http.H;

public class BaseAty extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (H.CTX == null) {
			H.CTX = getApplicationContext();
		}
	}
}
