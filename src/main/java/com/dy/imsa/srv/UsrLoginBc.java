/*
 * Reacts to a broadcast carrying a "token" extra by logging the user in through ImSrv. An empty
 * token, or one equal to the token ImDbI has stored, only logs a warning.
 */
package com.dy.imsa.srv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.cny.awf.util.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsrLoginBc extends BroadcastReceiver {
	private static Logger L = LoggerFactory.getLogger(UsrLoginBc.class);
	protected ImSrv im;

	public UsrLoginBc(ImSrv im) {
		this.im = im;
	}

	@Override
	public void onReceive(Context ctx, Intent i) {
		String token = i.getStringExtra("token");
		if (!Util.isNullOrEmpty(token)) {
			String t = ImDbI.loadUsrToken_(im);
			if (token.equals(t)) {
				L.warn("not need relogin");
				return;
			}

			// A login exception is logged, not rethrown, so onReceive always returns normally.
			try {
				im.doUsrLi(token);
			} catch (Exception e) {
				L.warn("user login err:{}", e.getMessage());
			}
		} else {
			L.warn("login broadcase receive token is empty");
		}
	}
}
