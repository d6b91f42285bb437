// Stand-in for the org.cny.awf HTTP framework, which no registry serves: the handle of one request.
package org.cny.awf.net.http;

import java.util.List;

import org.apache.http.NameValuePair;

import android.content.Context;

public abstract class CBase {
	private final String url;
	private final String method;
	private final List<? extends NameValuePair> args;
	private final Context ctx;
	HResp res;

	protected CBase(String url, String method, List<? extends NameValuePair> args, Context ctx) {
		this.url = url;
		this.method = method;
		this.args = args;
		this.ctx = ctx;
	}

	public String getUrl() {
		return url;
	}

	public String getMethod() {
		return method;
	}

	public List<? extends NameValuePair> getArgs() {
		return args;
	}

	/** The Context whose cache dir holds the HTTP cache; may be null. */
	public Context getCtx() {
		return ctx;
	}
}
