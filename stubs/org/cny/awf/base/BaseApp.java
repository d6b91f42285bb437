// Stand-in for the org.cny.awf framework's application base, which no registry serves: sets H.CTX.
package org.cny.awf.base;

import android.app.Application;

import org.cny.awf.net.http.H;

public class BaseApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		H.CTX = this;
	}
}
