// Stand-in for the org.cny.awf HTTP framework, which no registry serves: asynchronous HTTP over HttpURLConnection.
package org.cny.awf.net.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.NameValuePair;
import org.cny.jwf.hook.Hooks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * GET/POST in background threads, callbacks on the main thread. The argument _hc_ is not sent:
 * "I" downloads the body into the HTTP file cache (keyed by the bare URL) and hands the file path
 * to onSuccess; "NO" or none is a plain request.
 */
public class H {
	private static final Logger L = LoggerFactory.getLogger(H.class);
	public static final String HC = "_hc_";

	public static Context CTX;

	public static final Handler MAIN = new Handler(Looper.getMainLooper());

	public static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "H");
			t.setDaemon(true);
			return t;
		}
	});

	static class Req extends CBase {
		Req(String url, String method, List<? extends NameValuePair> args, Context ctx) {
			super(url, method, args, ctx);
		}
	}

	public static void doGet(String url, HCallback cb) {
		doGet(CTX, url, new ArrayList<NameValuePair>(), cb);
	}

	public static void doGet(String url, List<? extends NameValuePair> args, HCallback cb) {
		doGet(CTX, url, args, cb);
	}

	public static void doGet(Context ctx, String url, List<? extends NameValuePair> args, HCallback cb) {
		async(new Req(url, "GET", args, ctx), cb);
	}

	public static void doPost(String url, HCallback cb) {
		doPost(url, new ArrayList<NameValuePair>(), cb);
	}

	public static void doPost(String url, List<? extends NameValuePair> args, HCallback cb) {
		async(new Req(url, "POST", args, CTX), cb);
	}

	/** Path of the cached download of url, or null. */
	public static String findCache(String url) {
		if (url == null || url.length() < 1 || CTX == null) {
			return null;
		}
		File f = HDb.loadDb_(CTX).cacheF(url);
		return f.isFile() ? f.getAbsolutePath() : null;
	}

	/** Runs r on the main thread. */
	public static void post(Runnable r) {
		MAIN.post(r);
	}

	static void async(final CBase c, final HCallback cb) {
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				final String data;
				try {
					data = exec(c, cb, true);
				} catch (final Throwable e) {
					L.debug("{} {} failed: {}", c.getMethod(), c.getUrl(), e.toString());
					post(new Runnable() {
						@Override
						public void run() {
							fail(c, cb, e);
						}
					});
					return;
				}
				post(new Runnable() {
					@Override
					public void run() {
						success(c, cb, c.res, data);
					}
				});
			}
		});
	}

	/** Delivers a successful reply on the calling thread: hooks first, then cb.onSuccess. */
	public static void success(CBase c, HCallback cb, HResp res, String body) {
		Hooks.call(HCallback.HDataCallback.class, cb, c, res, body);
		try {
			cb.success_(c, res, body);
		} catch (Throwable e) {
			L.warn("onSuccess failed for " + c.getUrl(), e);
			try {
				cb.error_(c, null, e);
			} catch (Throwable t) {
				L.warn("onError failed", t);
			}
		}
	}

	/** Delivers a failed request on the calling thread: cb.onExecErr. */
	public static void fail(CBase c, HCallback cb, Throwable e) {
		try {
			cb.onExecErr(c, e);
		} catch (Throwable t) {
			L.warn("onExecErr failed", t);
		}
	}

	/** The value of _hc_ in args, or null. */
	public static String hc(List<? extends NameValuePair> args) {
		String v = null;
		if (args != null) {
			for (NameValuePair p : args) {
				if (HC.equals(p.getName())) {
					v = p.getValue();
				}
			}
		}
		return v;
	}

	/** args (without _hc_) as a UTF-8 form-encoded string. */
	public static String encode(List<? extends NameValuePair> args) {
		StringBuilder sb = new StringBuilder();
		if (args == null) {
			return "";
		}
		try {
			for (NameValuePair p : args) {
				if (HC.equals(p.getName())) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=');
				if (p.getValue() != null) {
					sb.append(URLEncoder.encode(p.getValue(), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/**
	 * url with the characters a URL may not hold as they are (spaces, quotes, braces, non-ASCII)
	 * percent-encoded as UTF-8, as the phone's HTTP stack sends them; '%' escapes stay as they are.
	 */
	static String escape(String url) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes("UTF-8")) {
			int ch = b & 0xff;
			if (ch <= 0x20 || ch >= 0x7f || "\"<>\\^`{|}".indexOf(ch) >= 0) {
				sb.append('%').append(String.format("%02X", ch));
			} else {
				sb.append((char) ch);
			}
		}
		return sb.toString();
	}

	/** url with the query q appended. */
	public static String join(String url, String q) {
		if (q.length() < 1) {
			return url;
		}
		if (url.indexOf('?') < 0) {
			return url + "?" + q;
		}
		if (url.endsWith("?") || url.endsWith("&")) {
			return url + q;
		}
		return url + "&" + q;
	}

	/**
	 * Runs request c on the calling thread and returns the body text, or for _hc_=I the cached
	 * file path; c's HResp is set. Progress goes to cb (on the main thread when main is true).
	 * Throws on network failure or a non-2xx status.
	 */
	static String exec(final CBase c, final HCallback cb, final boolean main) throws IOException {
		List<? extends NameValuePair> args = c.getArgs();
		boolean file = "I".equals(hc(args));
		HDb db = c.getCtx() == null ? null : HDb.loadDb_(c.getCtx());
		File cf = file && db != null ? db.cacheF(c.getUrl()) : null;
		if (cf != null && cf.isFile()) {
			c.res = new HResp(200, new HashMap<String, String>());
			return cf.getAbsolutePath();
		}
		String q = encode(args);
		boolean post = "POST".equals(c.getMethod());
		HttpURLConnection con = (HttpURLConnection) new URL(escape(post ? c.getUrl() : join(c.getUrl(), q)))
				.openConnection();
		try {
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			con.setRequestMethod(c.getMethod());
			if (post) {
				byte[] bs = q.getBytes("UTF-8");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				con.setFixedLengthStreamingMode(bs.length);
				OutputStream out = con.getOutputStream();
				out.write(bs);
				out.close();
			}
			c.res = HResp.of(con);
			int code = c.res.getCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " for " + c.getUrl());
			}
			InputStream in = con.getInputStream();
			long total = con.getContentLength();
			if (!file) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				copy(c, in, out, total, cb, main);
				return out.toString("UTF-8");
			}
			File tmp = cf == null ? File.createTempFile("hc", null) : new File(cf.getPath() + ".tmp");
			OutputStream out = new FileOutputStream(tmp);
			try {
				copy(c, in, out, total, cb, main);
			} finally {
				out.close();
			}
			if (cf == null) {
				return tmp.getAbsolutePath();
			}
			if (!tmp.renameTo(cf)) {
				throw new IOException("cannot store " + cf);
			}
			return cf.getAbsolutePath();
		} finally {
			con.disconnect();
		}
	}

	private static void copy(final CBase c, InputStream in, OutputStream out, long total, final HCallback cb,
			boolean main) throws IOException {
		byte[] buf = new byte[8192];
		long done = 0;
		int last = 0;
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
			done += n;
			if (total < 1 || cb == null) {
				continue;
			}
			final float rate = Math.min(1f, done / (float) total);
			int pct = (int) (rate * 100);
			if (pct == last) {
				continue;
			}
			last = pct;
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						cb.onProcess(c, rate);
					} catch (Throwable e) {
						L.warn("onProcess failed", e);
					}
				}
			};
			if (main) {
				post(r);
			} else {
				r.run();
			}
		}
		in.close();
	}
}
