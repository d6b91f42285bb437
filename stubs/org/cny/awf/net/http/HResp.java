// Stand-in for the org.cny.awf HTTP framework, which no registry serves: status and headers of a reply.
package org.cny.awf.net.http;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.TreeMap;

public class HResp {
	private final int code;
	private final Map<String, String> headers;

	public HResp(int code, Map<String, String> headers) {
		this.code = code;
		this.headers = headers;
	}

	/** Reads status and headers (in arrival order, repeated values joined by ", ") of con. */
	public static HResp of(HttpURLConnection con) throws java.io.IOException {
		int code = con.getResponseCode();
		Map<String, String> hs = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (int i = 0;; i++) {
			String k = con.getHeaderFieldKey(i);
			String v = con.getHeaderField(i);
			if (k == null && v == null) {
				if (i > 0) {
					break;
				}
				continue;
			}
			if (k == null) {
				continue;
			}
			String o = hs.get(k);
			hs.put(k, o == null ? v : o + ", " + v);
		}
		return new HResp(code, hs);
	}

	public int getCode() {
		return code;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	@Override
	public String toString() {
		return "HResp[" + code + "]";
	}
}
