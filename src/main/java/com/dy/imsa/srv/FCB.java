/*
 * Follows the upload of a message's file. The first progress callback captures the file info,
 * stores it as the message content and broadcasts it; each callback broadcasts the rate. Failure
 * sets status 32 and broadcasts an error; success saves the info with its URL under status 8 and
 * asks the command handler to send the message.
 */
package com.dy.imsa.srv;

import android.util.Pair;

import org.cny.awf.net.http.CBase;
import org.cny.awf.net.http.HResp;
import org.cny.awf.net.http.PIS;
import org.cny.awf.net.http.cres.CRes;
import org.cny.awf.net.http.f.F;
import org.cny.awf.net.http.f.FInfo;
import org.cny.awf.net.http.f.FPis;
import org.cny.jwf.im.Msg;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FCB extends F.FStrCallback {
	private static final Logger LOG = LoggerFactory.getLogger(FCB.class);

	protected FInfo info;
	protected Msg m;

	protected ImSrv im;

	public FCB(ImSrv im, Msg m) {
		this.m = m;
		this.im = im;
	}

	@Override
	public void onExecErr(CBase c, Throwable e) {
		super.onExecErr(c, e);
	}

	@Override
	public void onProcess(CBase c, PIS pis, float rate) {
		// info is only set here, so onFSuccess relies on at least one progress callback having run
		// first.
		if (m.c == null || m.c.length < 1 || info == null) {
			info = ((FPis) pis).info();
			String cs = info.toJson();
			im.Db().update(m.i, cs, m.status);
			m.setCs(cs);
			im.doSfcBroadcast(m);
		}
		im.doSmpBroadcast(m, rate);
	}

	@Override
	public void onError(CBase c, CRes<String> cache, Throwable err) throws Exception {
		im.Db().update(m.i, 32);
		im.doSmeBroadcast(m);
		err.printStackTrace();
		LOG.debug("FCB error->", err);
	}

	@Override
	public void onFSuccess(CBase c, HResp res, FPis img, String url) {
		info.setUrl(url);
		String cs = info.toJson();
		im.Db().update(m.i, cs, 8);
		m.setCs(cs);
		im.cmdh.send(31, new Pair<Msg, Boolean>(m, false));
	}
}
