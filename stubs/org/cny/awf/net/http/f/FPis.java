// Stand-in for the outside framework's FPis: the file part of an upload, read from its file (or a
// given stream), with its form name, file info and content type.
package org.cny.awf.net.http.f;

import android.content.Context;

import org.apache.http.entity.ContentType;
import org.cny.awf.net.http.PIS;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FPis extends PIS {
	final String name;
	final FInfo info;
	ContentType ct = ContentType.DEFAULT_BINARY;
	boolean cached;
	private InputStream in;

	FPis(String name, FInfo info, InputStream in) {
		this.name = name;
		this.info = info;
		this.in = in;
	}

	/** Opens the upload again from the file of info (a resend). */
	public FPis(Context ctx, FInfo info, String name) throws Exception {
		this(name, info, null);
		if (info.ct != null) {
			ct = ContentType.parse(info.ct);
		}
		new FileInputStream(info.getPath()).close();
	}

	public FInfo info() {
		return info;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public void setCt(ContentType ct) {
		this.ct = ct;
		info.ct = ct.toString();
	}

	public void setPath(String path) {
		info.path = path;
		in = null;
	}

	private InputStream in() throws IOException {
		if (in == null) {
			in = new FileInputStream(info.path);
		}
		return in;
	}

	@Override
	public int read() throws IOException {
		return in().read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return in().read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		if (in != null) {
			in.close();
			in = null;
		}
	}
}
