// Stand-in for the org.cny.awf HTTP framework, which no registry serves: the reply callbacks of H, SyncH and uploads.
package org.cny.awf.net.http;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.Gson;

public abstract class HCallback {
	private static final Logger L_ = LoggerFactory.getLogger(HCallback.class);

	public HCallback() {
	}

	/** Download progress, 0..1. */
	public void onProcess(CBase c, float rate) {
	}

	/** Upload progress, 0..1. */
	public void onProcess(CBase c, PIS pis, float rate) {
	}

	/** A failed request (network, HTTP status); by default passed to onError with no cache. */
	public void onExecErr(CBase c, Throwable e) {
		try {
			error_(c, null, e);
		} catch (Throwable t) {
			L_.warn("onError failed", t);
		}
	}

	abstract void success_(CBase c, HResp res, String body) throws Exception;

	abstract void error_(CBase c, String cache, Throwable e) throws Exception;

	public static abstract class HDataCallback<T> extends HCallback {

		public abstract void onSuccess(CBase c, HResp res, T data) throws Exception;

		public abstract void onError(CBase c, T cache, Throwable err) throws Exception;

		abstract T conv_(String body) throws Exception;

		@Override
		void success_(CBase c, HResp res, String body) throws Exception {
			onSuccess(c, res, conv_(body));
		}

		@Override
		void error_(CBase c, String cache, Throwable e) throws Exception {
			T t = null;
			if (cache != null) {
				try {
					t = conv_(cache);
				} catch (Exception x) {
					L_.debug("cache not readable", x);
				}
			}
			onError(c, t, e);
		}
	}

	/** Gets the reply body as text (or, for _hc_=I, the path of the cached file). */
	public static abstract class HCacheCallback extends HDataCallback<String> {

		public HCacheCallback() {
		}

		@Override
		String conv_(String body) {
			return body;
		}
	}

	/** Gets the reply parsed by Gson into the class given. */
	public static abstract class GDataCallback<T> extends HDataCallback<T> {
		private final Class<?> cls_;

		public GDataCallback(Class<?> cls) {
			this.cls_ = cls;
		}

		public abstract void onError(CBase c, Throwable err) throws Exception;

		@Override
		public void onError(CBase c, T cache, Throwable err) throws Exception {
			onError(c, err);
		}

		@SuppressWarnings("unchecked")
		@Override
		T conv_(String body) {
			return (T) new Gson().fromJson(body, cls_);
		}
	}
}
