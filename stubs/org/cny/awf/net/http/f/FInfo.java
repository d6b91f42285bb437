// Stand-in for the outside framework's FInfo: the file of a file or image message, kept as JSON in
// the message content (name, size, local path, uploaded url, content type).
package org.cny.awf.net.http.f;

import com.google.gson.Gson;

import java.io.Serializable;

public class FInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Gson GS = new Gson();

	String name;
	long size;
	String path;
	String url;
	String ct;

	public static FInfo fromJson(String json) {
		return GS.fromJson(json, FInfo.class);
	}

	public String toJson() {
		return GS.toJson(this);
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

	public String getPath() {
		return path;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
