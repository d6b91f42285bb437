// Stand-in for the outside framework's F: file parts for upload and the multipart/form-data POST
// that sends them, reporting progress on the main thread while the file is written.
package org.cny.awf.net.http.f;

import android.graphics.Bitmap;

import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.cny.awf.net.http.CBase;
import org.cny.awf.net.http.H;
import org.cny.awf.net.http.HResp;
import org.cny.awf.net.http.cres.CRes;
import org.cny.awf.util.CodeException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;

public class F {

	static class Up extends CBase {
		Up(String url, List<? extends NameValuePair> args) {
			super(url, "POST", args, H.CTX);
		}
	}

	private static File cacheF(String ext) {
		File d = new File(H.CTX.getCacheDir(), "_f_");
		d.mkdirs();
		return new File(d, UUID.randomUUID().toString() + ext);
	}

	/** A part holding the bitmap as PNG, written to a cache file now. */
	public static FPis create(String name, Bitmap bm) throws IOException {
		File f = cacheF(".png");
		OutputStream out = new FileOutputStream(f);
		try {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		FPis p = create(name, f);
		p.setCt(ContentType.create("image/png"));
		p.cached = true;
		return p;
	}

	/** A part reading the file. */
	public static FPis create(String name, File f) throws IOException {
		FInfo info = new FInfo();
		info.name = f.getName();
		info.size = f.length();
		info.path = f.getAbsolutePath();
		return new FPis(name, info, null);
	}

	/** A part of the stream; when cached it is copied to a cache file now, else it is read as it is sent. */
	public static FPis create(String name, String fileName, ContentType ct, boolean cached, InputStream in) throws IOException {
		FInfo info = new FInfo();
		info.name = fileName;
		FPis p;
		if (cached) {
			File f = cacheF("");
			OutputStream out = new FileOutputStream(f);
			try {
				copy(in, out, null);
			} finally {
				out.close();
			}
			info.size = f.length();
			info.path = f.getAbsolutePath();
			p = new FPis(name, info, null);
		} else {
			info.size = -1;
			p = new FPis(name, info, in);
		}
		p.cached = cached;
		if (ct != null) {
			p.setCt(ct);
		}
		return p;
	}

	/** POSTs args and the part as multipart/form-data in the background; callbacks run on the main thread. */
	public static void doPost(final String url, final List<? extends NameValuePair> args, final FPis pis, final FStrCallback cb) {
		cb.pis_ = pis;
		final CBase c = new Up(url, args);
		H.POOL.execute(new Runnable() {
			@Override
			public void run() {
				final HResp[] res = new HResp[1];
				final String body;
				try {
					body = post(c, url, args, pis, cb, res);
				} catch (final Throwable e) {
					H.post(new Runnable() {
						@Override
						public void run() {
							cb.onExecErr(c, e);
						}
					});
					return;
				}
				H.post(new Runnable() {
					@Override
					public void run() {
						H.success(c, cb, res[0], body);
					}
				});
			}
		});
	}

	private static String post(final CBase c, String url, List<? extends NameValuePair> args, final FPis pis, final FStrCallback cb,
			HResp[] res) throws IOException {
		String b = "----F" + UUID.randomUUID().toString().replace("-", "");
		StringBuilder sb = new StringBuilder();
		for (NameValuePair p : args) {
			sb.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(p.getName())
					.append("\"\r\n\r\n").append(p.getValue()).append("\r\n");
		}
		sb.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(pis.name)
				.append("\"; filename=\"").append(pis.info.getName()).append("\"\r\nContent-Type: ")
				.append(pis.ct.getMimeType()).append("\r\n\r\n");
		HttpURLConnection con = (HttpURLConnection) new URL(H.join(url, H.encode(args))).openConnection();
		try {
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setChunkedStreamingMode(8192);
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
			progress(c, pis, cb, 0f);
			OutputStream out = con.getOutputStream();
			out.write(sb.toString().getBytes("UTF-8"));
			try {
				copy(pis, out, new long[] { 0, pis.info.getSize() }, c, cb);
			} finally {
				pis.close();
			}
			out.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
			out.close();
			progress(c, pis, cb, 1f);
			res[0] = HResp.of(con);
			if (res[0].getCode() < 200 || res[0].getCode() > 299) {
				throw new IOException("HTTP " + res[0].getCode() + " for " + url);
			}
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			copy(con.getInputStream(), bo, null);
			return bo.toString("UTF-8");
		} finally {
			con.disconnect();
		}
	}

	private static void progress(final CBase c, final FPis pis, final FStrCallback cb, final float rate) {
		H.post(new Runnable() {
			@Override
			public void run() {
				cb.onProcess(c, pis, rate);
			}
		});
	}

	private static void copy(InputStream in, OutputStream out, long[] done, CBase c, FStrCallback cb) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
			if (done != null && done[1] > 0) {
				done[0] += n;
				progress(c, (FPis) in, cb, Math.min(1f, done[0] / (float) done[1]));
			}
		}
	}

	private static void copy(InputStream in, OutputStream out, long[] done) throws IOException {
		copy(in, out, done, null, null);
	}

	/** Upload callback: a reply of code 0 goes to onFSuccess with the uploaded file's URL, any other to onError. */
	public static abstract class FStrCallback extends CRes.HResStrCallback {
		private FPis pis_;

		public FStrCallback() {
		}

		public abstract void onFSuccess(CBase c, HResp res, FPis pis, String url) throws Exception;

		@Override
		public void onSuccess(CBase c, HResp res, CRes<String> data) throws Exception {
			if (data.code == 0) {
				onFSuccess(c, res, pis_, data.data);
			} else {
				onError(c, data, new CodeException(data.code, data.msg));
			}
		}
	}
}
