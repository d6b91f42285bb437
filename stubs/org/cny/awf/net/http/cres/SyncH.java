// Stand-in for the org.cny.awf HTTP framework, which no registry serves: synchronous GET of a CRes list.
package org.cny.awf.net.http.cres;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.cny.awf.net.http.CBase;
import org.cny.awf.net.http.HCallback;
import org.cny.awf.net.http.HResp;

public class SyncH {

	/** GETs url on the calling thread; returns the reply even when code != 0, throws on failure. */
	public static <T> CRes<List<T>> doGetLS(String url, List<? extends NameValuePair> args, Class<T> cls)
			throws Exception {
		final Exception[] err = new Exception[1];
		final List<CRes<List<T>>> res = new ArrayList<CRes<List<T>>>();
		org.cny.awf.net.http.SyncH.doGet(url, args == null ? new ArrayList<NameValuePair>() : args,
				new CRes.HResCallbackL<T>(cls) {

					@Override
					public void onSuccess(CBase c, HResp r, CRes<List<T>> data) throws Exception {
						res.add(data);
					}

					@Override
					public void onError(CBase c, CRes<List<T>> cache, Throwable e) throws Exception {
						err[0] = e instanceof Exception ? (Exception) e : new Exception(e);
					}
				});
		if (err[0] != null) {
			throw err[0];
		}
		if (res.isEmpty() || res.get(0) == null) {
			throw new Exception("empty reply from " + url);
		}
		CRes<List<T>> r = res.get(0);
		if (r.data == null) {
			r.data = new ArrayList<T>();
		}
		return r;
	}
}
