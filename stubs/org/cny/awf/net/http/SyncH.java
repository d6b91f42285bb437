// Stand-in for the org.cny.awf HTTP framework, which no registry serves: synchronous HTTP on the caller's thread.
package org.cny.awf.net.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class SyncH {

	public static void doGet(String url, HCallback cb) {
		doGet(url, new ArrayList<NameValuePair>(), cb);
	}

	/** GETs url and calls cb's onSuccess or onError before returning. */
	public static void doGet(String url, List<? extends NameValuePair> args, HCallback cb) {
		H.Req c = new H.Req(url, "GET", args, H.CTX);
		String data;
		try {
			data = H.exec(c, cb, false);
		} catch (Throwable e) {
			H.fail(c, cb, e);
			return;
		}
		H.success(c, cb, c.res, data);
	}
}
