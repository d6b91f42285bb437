/*
 * Starts the ImSrv service each time the application is created, after the base setup runs.
 */
package com.dy.imsa.base;

import android.content.Intent;

import com.dy.imsa.srv.ImSrv;

import org.cny.awf.base.BaseApp;

public class App extends BaseApp {

	@Override
	public void onCreate() {
		super.onCreate();
		Intent it = new Intent(this, ImSrv.class);
		this.startService(it);
	}
}
