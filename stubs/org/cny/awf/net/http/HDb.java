// Stand-in for the org.cny.awf HTTP framework, which no registry serves: the HTTP file cache store.
package org.cny.awf.net.http;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import android.content.Context;

public class HDb {
	private static HDb db_;
	private final File dir;

	private HDb(File dir) {
		this.dir = dir;
	}

	public static synchronized HDb loadDb_(Context ctx) {
		if (db_ == null) {
			File dir = new File(ctx.getCacheDir(), "_hc_");
			dir.mkdirs();
			db_ = new HDb(dir);
		}
		return db_;
	}

	/** A new, not yet existing file in the cache dir. */
	public File newCacheF() {
		dir.mkdirs();
		return new File(dir, "n_" + UUID.randomUUID().toString().replace("-", ""));
	}

	/** The file the download of url is cached in (it may not exist yet). */
	public File cacheF(String url) {
		dir.mkdirs();
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			StringBuilder sb = new StringBuilder("u_");
			for (byte b : md.digest(url.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return new File(dir, sb.toString());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
