/*
 * Collects the outcome of a login HTTP call into public fields that the caller reads afterwards. A
 * transport failure sets err, a non-zero reply code sets code and msg, and code 0 sets token and
 * uid.
 */
package com.dy.imsa.srv.cb;

import java.util.Map;

import org.cny.awf.net.http.CBase;
import org.cny.awf.net.http.HCallback;
import org.cny.awf.net.http.HResp;

public class UsrLiCBack extends HCallback.GDataCallback<Map<String, Object>> {
	public String msg;
	/**
	 * Stays -1 when no reply was parsed, as after onError, which keeps it distinct from 0 for
	 * success.
	 */
	public int code = -1;
	public Throwable err;

	public String token;
	public long uid;

	public UsrLiCBack() {
		super(Map.class);
	}

	@Override
	public void onError(CBase c, Throwable err) throws Exception {
		this.err = err;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(CBase c, HResp res, Map<String, Object> entity) throws Exception {
		// Numbers in the decoded map are Doubles, so a code of 3.0 becomes 3; on success uid is
		// read from data.usr.tid, for example 42.0 becomes 42L.
		Double o = (Double) entity.get("code");
		if (o.intValue() != 0) {
			this.code = o.intValue();
			this.msg = entity.get("msg").toString();
		} else {
			this.code = 0;
			Map<String, Object> usr = (Map<String, Object>) entity.get("data");
			this.token = usr.get("token").toString();
			this.uid = ((Double) ((Map<String, Object>) usr.get("usr")).get("tid")).longValue();
		}
	}
}
