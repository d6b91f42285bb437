/*
 * Posts results back through one static Handler shared by all instances. done wraps this callback
 * and its data in a Pair. The handler unwraps it and calls onDone with the same code, on the
 * looper of the thread that first loaded the class.
 */
package com.dy.imsa.srv.cb;

import android.os.Handler;
import android.os.Message;
import android.util.Pair;

public abstract class HandleCallback {
	protected static Handler h = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			Pair<Object, Object> p = (Pair<Object, Object>) msg.obj;
			HandleCallback hc = (HandleCallback) p.first;
			hc.onDone(msg.what, p.second);
		}
	};

	public void done(int ic, Object d) {
		Message msg = new Message();
		msg.what = ic;
		msg.obj = new Pair<Object, Object>(this, d);
		h.sendMessage(msg);
	}

	public abstract void onDone(int ic, Object d);
}
