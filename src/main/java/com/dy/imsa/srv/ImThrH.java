/*
 * Runs a looper thread that carries out ImSrv commands one at a time. Callers post an int code and
 * an argument with send; the thread's Handler passes each message to handleMessage, which unpacks
 * the argument and calls the matching ImSrv method. ec_ counts commands posted but not yet
 * finished. run must have created the handler before send is called, and waith blocks until it
 * has.
 */
package com.dy.imsa.srv;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.dy.imsa.bean.Rinfo;
import com.dy.imsa.srv.cb.CBack;
import com.dy.imsa.srv.cb.HandleCallback;

import org.cny.awf.net.http.f.FPis;
import org.cny.jwf.im.Msg;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImThrH extends Thread {
	private static final Logger L = LoggerFactory.getLogger(ImThrH.class);

	protected ImSrv im;
	protected Handler h;
	/**
	 * Pending command count: raised after each send and lowered after each handled message,
	 * including unknown codes, so 0 means nothing is queued or running.
	 */
	protected int ec_ = 0;

	public ImThrH(ImSrv im) {
		this.im = im;
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void run() {
		Looper.prepare();
		// Created inside run so it binds to this thread's looper; until then h is null and send
		// cannot post.
		h = new Handler() {
			@Override
			public void handleMessage(Message m) {
				ImThrH.this.handleMessage(m);
				ImThrH.this.less();
			}
		};
		Looper.loop();
	}

	private synchronized void plus() {
		ec_++;
	}

	private synchronized void less() {
		ec_--;
	}

	/**
	 * Polls every 100 ms until run has built the handler; an interrupt ends the wait with the
	 * handler possibly still null.
	 */
	public void waith() {
		try {
			while (this.h == null) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void send(int t, Object v) {
		Message m = new Message();
		m.what = t;
		m.obj = v;
		h.sendMessage(m);
		this.plus();
		L.debug("sending command({}) by args:{}", ic_s(t), v);
	}

	/**
	 * The delay is in milliseconds, and the command counts as pending at once, so ec includes
	 * commands still waiting out their delay.
	 */
	public void send(int t, Object v, long delay) {
		Message m = new Message();
		m.what = t;
		m.obj = v;
		h.sendMessageDelayed(m, delay);
		this.plus();
		L.debug("sending command({}) by delay:{}, args:{}", ic_s(t), delay, v);
	}

	public int ec() {
		return ec_;
	}

	/**
	 * Codes 10, 11, 31, 32, 400 and 403 expect a Pair whose halves are cast to the ImSrv argument
	 * types; 30 and 401 expect the bare object; 20, 12 and 402 ignore obj. A wrong shape throws
	 * ClassCastException on this thread, and unknown codes are only logged.
	 */
	@SuppressWarnings("unchecked")
	public void handleMessage(Message m) {
		L.debug("start run cmd({})", ic_s(m.what));
		Pair<?, ?> p = null;
		switch (m.what) {
		case 10:
			p = (Pair<String, CBack<Rinfo>>) m.obj;
			im.doUsrLi_((String) p.first, (CBack<Rinfo>) p.second);
			break;
		case 20:
			im.doUsrLi();
			break;
		case 11:
			p = (Pair<Msg, String>) m.obj;
			im.doMr_((Msg) p.first, (String) p.second);
			break;
		case 30:
			im.doMsg((Msg) m.obj);
			break;
		case 31:
			p = (Pair<Msg, Boolean>) m.obj;
			im.doSms((Msg) p.first, (Boolean) p.second);
			break;
		case 32:
			p = (Pair<Msg, FPis>) m.obj;
			im.doSms((Msg) p.first, (FPis) p.second);
			break;
		case 12:
			im.doUr_();
			break;

		case 400:
			Pair<Long, HandleCallback> uc = (Pair<Long, HandleCallback>) m.obj;
			im.doChat(uc.first, uc.second);
			break;
		case 401:
			im.doWaiter((HandleCallback) m.obj);
			break;
		case 402:
			im.doSyncRis_();
			break;
		case 403:
			Pair<String, HandleCallback> ucr = (Pair<String, HandleCallback>) m.obj;
			im.doChat(ucr.first, ucr.second);
			break;
		default:
			break;
		}
		L.debug("run cmd({}) done...", ic_s(m.what));
	}

	public static String ic_s(int ic) {
		switch (ic) {
		case 10:
			return "IC_ULI";
		case 20:
			return "IC_ULI_C";
		case 11:
			return "IC_MR";
		case 30:
			return "IC_MSG_R";
		case 31:
			return "IC_MSG_S";
		case 32:
			return "IC_MSG_S_F";
		case 12:
			return "IC_UR";
		case 400:
			return "IC_CHAT";
		case 401:
			return "IC_WAITER";
		case 402:
			return "IC_SYNC_RIS";
		}
		return "UNKNOW";
	}
}
