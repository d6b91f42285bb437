/*
 * Runs the app's instant-messaging service on top of a base IM service: it logs a user in by
 * token, receives and stores messages, sends text and file messages, and keeps conversation
 * records in the local database. Public entry points such as doUsrLi, doSms, doMr, doUr,
 * doSyncRis, startChat and callWaiter only post an IC_ code and a payload to the cmdh thread. The
 * protected underscore and doX variants do the blocking HTTP and database work. Connection and
 * login changes are reported to srvs through setCons and setUsrs. Results reach the UI as
 * LocalBroadcastManager intents named by the action constants.
 */
package com.dy.imsa.srv;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Pair;

import com.dy.imsa.R;
import com.dy.imsa.bean.Notify;
import com.dy.imsa.bean.Rinfo;
import com.dy.imsa.bean.Waiter;
import com.dy.imsa.srv.cb.CBack;
import com.dy.imsa.srv.cb.HandleCallback;
import com.dy.imsa.srv.cb.UsrLiCBack;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.cny.awf.net.http.Args;
import org.cny.awf.net.http.SyncH;
import org.cny.awf.net.http.cres.CRes;
import org.cny.awf.net.http.f.F;
import org.cny.awf.net.http.f.FInfo;
import org.cny.awf.net.http.f.FPis;
import org.cny.awf.util.CodeException;
import org.cny.awf.util.Util;
import org.cny.jwf.im.Msg;
import org.cny.jwf.netw.bean.Con;
import org.cny.jwf.netw.r.Netw;
import org.cny.jwf.netw.r.NetwRunnable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImSrv extends org.cny.awf.im.ImSrv {
	private static final Logger L = LoggerFactory.getLogger(ImSrv.class);
	public static final int CT_DEV = 10;
	public static final int CT_USR = 20;
	/**
	 * Command codes posted to cmdh with a payload. IC_ULI carries a Pair of token and callback,
	 * IC_MR a Pair of Msg and target, IC_MSG_S a Pair of message and Boolean, IC_MSG_S_F a Pair of
	 * message and FPis, IC_CHAT a Long uid with a callback, IC_CHAT_R a String r with a callback,
	 * and IC_WAITER the callback alone.
	 */
	public static final int IC_ULI = 10;
	public static final int IC_ULI_C = 20;
	public static final int IC_MR = 11;
	public static final int IC_UR = 12;
	protected static final int IC_MSG_R = 30;
	protected static final int IC_MSG_S = 31;
	protected static final int IC_MSG_S_F = 32;
	protected static final int IC_SYNC_RIS = 402;
	protected static final int IC_WAITER = 401;
	protected static final int IC_CHAT = 400;
	protected static final int IC_CHAT_R = 403;
	/**
	 * Broadcast actions. SMB, SME and SFC are each sent twice, plain and with "-" plus the first
	 * receiver appended; SMP is sent only in the suffixed form.
	 */
	public static final String SMP_ACTION = "ON_SMP";
	public static final String SMB_ACTION = "ON_SMB";
	public static final String SFC_ACTION = "ON_SFC";
	public static final String SME_ACTION = "ON_SME";
	public static final String NMB_ACTION = "ON_NMB";
	public static final String OUR_ACTION = "ON_OUR";
	public static final String ULI_ACTION = "ON_ULI";
	public static final String ULOAD_N = "file";
	/*
	 *  The ImSrv instance.
	 */
	public static ImSrv SRV = null;
	/*
	 * The ImSrv Class type
	 */
	public static Class<? extends ImSrv> CLS = ImSrv.class;
	/**
	 * Created during static initialisation, so it binds to the Looper of whichever thread first
	 * loads this class.
	 */
	protected static Handler TH = new Handler();
	//数据交互对象
	public static HashMap<String, Object> mData=new HashMap<String, Object>();  
	/*
	 * the unread params name
	 */
	public static final String UNREAD = "unread";

	/**
	 * Publishes the instance and starts cmdh before onCreate has set srvs, lbm or the API URLs.
	 */
	public ImSrv() {
		SRV = this;
		this.cmdh.start();
		this.cmdh.waith();
	}

	public ImTask Srvs() {
		return this.srvs;
	}

	public static final String APPKEY = "appkey";

	/**
	 * Used by addMsg to stamp outgoing messages in server time: srvTime + (now - locTime). With
	 * srvTime 1000, locTime 900 and now 950, the stamp is 1050.
	 */
	protected long srvTime;
	protected long locTime;

	protected String reg_api;

	protected String rinfo_api;

	protected String uload_api;
	
	protected String anmli_api;
	
	protected String waiter_api;

	/**
	 * Messages between their SMB and SME broadcasts, keyed by message id. Writes are synchronized
	 * on the map itself.
	 */
	protected Map<String, Msg> sending = new HashMap<String, Msg>();

	/**
	 * The user's own conversation record. It is null until doUsrLi_ sets it; onMsg drops messages
	 * while it is null, and addMsg and doMsg dereference it.
	 */
	protected ImDbI.MsgG mine;

	protected ImThrH cmdh = new ImThrH(this);

	protected ImTask srvs;
	
	protected String appkey;

	@Override
	public void onCreate() {
		super.onCreate();
		this.srvs = new ImTask(this);
		this.retry = 8000;
		// URLs come from the manifest metaData. A missing key makes getString return null, and the
		// concatenation then starts with "null".
		this.reg_api = this.info.metaData.getString("SRV-D") + "/pub/api/regDevice";
		this.rinfo_api = this.info.metaData.getString("SRV-D") + "/usr/api/listRinfo";
		this.uload_api = this.info.metaData.getString("SRV-U") + "/Fsrv/srv/api/uload";
		this.anmli_api = this.info.metaData.getString("SRV-SSO") + "/sso/api/anonymousLogin";
		this.waiter_api = this.info.metaData.getString("SRV-I") + "/client-srv-list";
		this.appkey = this.info.metaData.getString(APPKEY);
		this.lbm = LocalBroadcastManager.getInstance(this);
	}
	
	public static final String DEV = "dev";
	public static final String IMS = "ims";
	public static final String TOKEN = "token";
	public static final String CTYPE ="ctype";
	public static final String KEY_USER_DATA = "user_data";

	@Override
	public ImDbI Db() {
		return ImDbI.loadDb_(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		checkStart();
		return new ImBinder(this);
	}

	@Override
	public void onCon(NetwRunnable nr, Netw nw) throws Exception {
		super.onCon(nr, nw);
		// Queues IC_ULI_C on every new connection, so the user login is repeated after each
		// reconnect.
		this.cmdh.send(IC_ULI_C, "");
		this.srvs.setCons(12);
		L.debug("ImSrv onCon done...");
	}

	@Override
	public void begCon(NetwRunnable nr) throws Exception {
		super.begCon(nr);
		this.srvs.setCons(11);
	}

	@Override
	public void endRun() {
		super.endRun();
		this.srvs.setCons(10);
		this.srvs.setUsrs(30);
	}

	@Override
	public void onErr(NetwRunnable nr, Throwable e) {
		L.error("ImSrv onErr->{}", e);
		super.onErr(nr, e);
	}

	@Override
	public void onRecon() {
		this.srvs.setUsrs(30);
		this.srvs.setCons(10);
		super.onRecon();
	}

	/**
	 * Builds the login map with ctype CT_USR, the token and the appkey. login selects li,
	 * otherwise lo. A login reports 31 or 32 to srvs depending on res.code, while a logout reports
	 * 30 whatever the result. The response is returned for the caller to check.
	 */
	protected Con.Res usr_l(String token, boolean login) throws Exception {
		Map<String, Object> kvs = new HashMap<String, Object>();
		kvs.put(CTYPE, CT_USR);
		kvs.put(TOKEN, token);
		kvs.put(APPKEY, this.appkey);
		Con.Res res;
		if (login) {
			res = this.li(kvs);
			if (res.code == 0) {
				L.debug("ulogin OK->{}", res.res);
				this.srvs.setUsrs(31);
			} else {
				L.warn("ulogin ERR->{}", res.err);
				this.srvs.setUsrs(32);
			}
		} else {
			res = this.lo(kvs);
			if (res.code == 0) {
				L.debug("ulogout OK->{}", res.res);
				this.srvs.setUsrs(30);
			} else {
				L.warn("ulogout ERR->{}", res.err);
				this.srvs.setUsrs(30);
			}
		}
		return res;
	}
	
	/**
	 * Synchronous GET to the anonymous login API. Any non-zero code throws, so callers never
	 * receive a failed callback object.
	 */
	protected UsrLiCBack doAnonymousLi() throws Exception{
		L.debug("doAnonymousLi -->");
		UsrLiCBack ulc=new UsrLiCBack();
		SyncH.doGet(this.anmli_api,ulc);
		if(ulc.code!=0){
			throw new Exception("anonymous li err->"+ulc.msg+",err:"+ulc.err);
		}
		L.debug("anonymous token : {}",ulc.token);
		return ulc;
	}
	
	/**
	 * Prefers the stored token and falls back to an anonymous login. The anonymous token is not
	 * stored here.
	 */
	protected String loadUsrToken() throws Exception{
		String token=ImDbI.loadUsrToken_(this);
		if(Util.isNullOrEmpty(token)){
			UsrLiCBack ulc=doAnonymousLi();
			token=ulc.token;
		}
		return token;
	}
	
	/**
	 * Always broadcasts ULI_ACTION once a token exists; with no token it returns without any
	 * broadcast. Exceptions from doUsrLi_ are caught here too and become the "code" extra, or -1
	 * when the exception carries no code.
	 */
	protected void doUsrLi(){
		Intent it=new Intent(ULI_ACTION);
		String token=null;
		try{
			token=this.loadUsrToken();
		}catch(Exception e){
			L.warn("doUrlLi load token err->",e);
		}
		if(Util.isNullOrEmpty(token)){
			L.warn("doUrlLi ->user token is null or empty");
			return;
		}
		try {
			Con.Res res = this.usr_l(token,true);
			if(res.code == 0){
				this.doUsrLi_(token);
			}
			it.putExtra("code", res.code);
			it.putExtra("msg",res.err);
			L.debug("doUsrLi done->{}",res);
		} catch (CodeException e) {
			L.warn("doUsrLi ERR->",e);
			it.putExtra("code", e.code);
			it.putExtra("err", e);
		} catch (Exception e) {
			L.warn("doUsrLi ERR->",e);
			it.putExtra("code", -1);
			it.putExtra("err", e);
		}
		this.lbm.sendBroadcast(it);
	}

	/**
	 * A token different from the stored one is treated as a user switch. It looks up the user's
	 * own rinfo (self=1), logs out the old token, clears the stored token, and empties messages
	 * and conversations before logging in. A failed login after that leaves the database empty and
	 * the stored token blank.
	 */
	protected Rinfo doUsrLi_(String token) throws Exception {
		String oldt=ImDbI.loadUsrToken_(this);
		CRes<List<Rinfo>> ris = null;
		if(!token.equals(oldt)){
			ris = org.cny.awf.net.http.cres.SyncH.doGetLS(this.rinfo_api, Args.A(TOKEN, token).A("self", "1"), Rinfo.class);
			if (ris.code != 0) {
				throw new CodeException(ris.code, "list rinfo err:" + ris.dmsg);
			}
			if (ris.data.isEmpty()) {
				throw new Exception("list rinfo not found by token:" + token);
			}
			if(Util.isNoEmpty(oldt)){
				this.usr_l(oldt, false);
				ImDbI.storeUsrToken_(this, "");
			}
			this.Db().clearMsg("");
			this.Db().clearMsgG();
		}
		// Runs for both a new and an unchanged token. Any non-zero code becomes a CodeException,
		// so the steps below run only after a successful login.
		Con.Res res = this.usr_l(token, true);
		if (res.code != 0) {
			throw new CodeException(res.code, "usr li by token:" + token + ", err:" + res.err);
		}
		Rinfo ri;
		if(ris!=null){
			// With a fresh lookup, the first rinfo becomes mine (type -10). The token saved is the
			// one in the login response, not the argument. For an unchanged token, mine is
			// reloaded from the database instead.
			ri = ris.data.get(0);
			mine = ri.toMsg(-10);
			this.Db().addMsgG(this.mine);
			ImDbI.storeUsrToken_(this, res.res.token);
		}else{
			this.mine = this.Db().findMine();
			ri = Rinfo.byMsg(mine);
		}
		// Both calls only queue commands, so unread state and the contact sync run later on cmdh.
		this.doUr();
		this.doSyncRis();
		L.debug("doUsrLi by token is OK->{}", res.res);
		return ri;
	}
	
	/**
	 * Invokes cb exactly once, with either the rinfo or the exception.
	 */
	protected void doUsrLi_(String token, CBack<Rinfo> cb) {
		try {
			cb.done(this.doUsrLi_(token), null);
		} catch (Exception e) {
			cb.done(null, e);
		}
	}

	public void doUsrLi(final String token, CBack<Rinfo> cb) {
		this.cmdh.send(IC_ULI, new Pair<String, CBack<Rinfo>>(token, cb));
	}

	/**
	 * Broadcast extras are code 0 with data, the CodeException code with err, or -1 with err for
	 * other exceptions.
	 */
	public void doUsrLi(final String token) {
		this.doUsrLi(token, new CBack<Rinfo>() {

			@Override
			public void done(Rinfo data, Exception err) {
				Intent it = new Intent(ULI_ACTION);
				if (err == null) {
					L.info("doUsrLi OK->", data);
					it.putExtra("code", 0);
					it.putExtra("data", data);
				} else if (err instanceof CodeException) {
					CodeException ce = (CodeException) err;
					L.info("doUsrLi ERR code:{}->", ce.code, ce);
					it.putExtra("code", ce.code);
					it.putExtra("err", err);
				} else {
					L.info("doUsrLi ERR ->", err);
					it.putExtra("code", -1);
					it.putExtra("err", err);
				}
				lbm.sendBroadcast(it);
			}
		});
	}

	public void checkUnread() {
		int ur = this.sumUnread();
		this.doUnreadBroadcase(ur);
	}

	protected int sumUnread_() throws Exception {
		return this.Db().sumNoReadMsg().intValue();
	}

	/**
	 * Any database failure is reported as zero unread messages.
	 */
	public int sumUnread() {
		int ur = 0;
		try {
			ur = sumUnread_();
		} catch (Exception e) {
		}
		return ur;
	}

	@Override
	public void onMsg(Msg m) {
		if (m.r == null || m.r.length < 1) {
			L.warn("recieve invalid message:{}", m.toString());
		} else if (this.mine == null || m.r.equals(this.mine.id_g)) {
			L.warn("recieve self message:{}", m.toString());
		} else {
			L.debug("receive message:{}", m.toString());
			this.doMr(m, m.a);
			this.cmdh.send(IC_MSG_R, m);
		}
	}
	
	protected Rinfo rinfo(String r) {
		return this.rinfo(Args.A("tr", r));
	}
	
	protected Rinfo rinfo(long uid) {
		return this.rinfo(Args.A("tuid", "" + uid));
	}

	/**
	 * Adds token, m=C and _hc_=NO to the caller's args object itself. Returns the first match, or
	 * null on a non-zero code, an empty list or any exception.
	 */
	protected Rinfo rinfo(Args.V args) {
		args.A(TOKEN, ImDbI.loadUsrToken_(this)).A("m", "C").A("_hc_", "NO");
		Rinfo rinfo = null;
		try {
			CRes<List<Rinfo>> ris = org.cny.awf.net.http.cres.SyncH.doGetLS(this.rinfo_api, args, Rinfo.class);
			if (ris.code != 0) {
				L.debug("request rinfo err->code:{},msg:{}", ris.code, ris.dmsg);
			} else if (ris.data.isEmpty()) {
				L.debug("request rinfo err->not found by:{}", args);
			} else {
				rinfo = ris.data.get(0);
			}
		} catch (Exception e) {
			L.warn("load rinfo err by r({})->",args, e);
		}
		return rinfo;
	}

	/**
	 * Creates and stores a conversation record timestamped now. If the lookup fails, it uses the
	 * placeholder alias "匿名用户", no image and status 1; otherwise it uses the alias and image with
	 * status 0.
	 */
	protected ImDbI.MsgG nmsg(String r, String i, int type) {
		Rinfo ri = this.rinfo(r);
		ImDbI.MsgG gg;
		if (ri == null) {
			gg = new ImDbI.MsgG(r, "匿名用户", i, null, type, new Date().getTime(), 1);
		} else {
			gg = new ImDbI.MsgG(r, ri.alias, i, ri.img, type, new Date().getTime(), 0);
		}
		this.Db().addMsgG(gg);
		return gg;
	}
	
	protected ImDbI.MsgG nmsg(String r, String i, int type, int status) {
		Rinfo ri=this.rinfo(r);
		ImDbI.MsgG gg;
		if (ri == null) {
			gg = new ImDbI.MsgG(r, "匿名用户", i, null, type, new Date().getTime(), status);
		} else {
			gg = new ImDbI.MsgG(r, ri.alias, i, ri.img, type, new Date().getTime(), status);
		}
		this.Db().addMsgG(gg);
		return gg;
	}
	
	protected ImDbI.MsgG nmsg(Rinfo ri, int type) {
		ImDbI.MsgG gg = new ImDbI.MsgG(ri.r, ri.alias,null, ri.img, type, new Date().getTime(), 0);
		this.Db().addMsgG(gg);
		return gg;
	}
	
	protected ImDbI.MsgG nmsg(String r, String alias, String img, int type) {
		ImDbI.MsgG gg = new ImDbI.MsgG(r, alias,null, img, type, new Date().getTime(), 0);
		this.Db().addMsgG(gg);
		return gg;
	}
	
	/**
	 * For a non-group target, a becomes the sender, so one-to-one messages are filed under the
	 * sender's conversation.
	 */
	protected void resetMsgA(Msg m){
		if(!ImDbI.isGrp(m.a)){
			m.a=m.s;
		}
	}

	/**
	 * Duplicate message ids are ignored, which makes redelivery harmless.
	 */
	protected void doMsg(Msg m) {
		boolean loaded = true;
		ImDbI dbv = this.Db();
		if (dbv.findByMid(m.i) != null) {
			L.debug("find already receive message by id:{}", m.i);
			return;
		}
		this.resetMsgA(m);
		dbv.add(m);
		// Only group messages differ here after resetMsgA. An unknown sender other than the user
		// gets its own record with status 10.
		if(!m.s.equals(m.a)){
			//群消息：记录尚未保存的发送者
			ImDbI.MsgG tmp = dbv.find(m.s, 1);
			if (tmp == null && !this.mine.id_g.equals(m.s)) {
				this.nmsg(m.s, m.i, 1, 10);
			}
		}
		ImDbI.MsgG gg = dbv.find(m.a, 1);
		// A new conversation triggers only the NMB list-change broadcast. An existing one is
		// updated with the last message id and time, and the message itself is broadcast.
		if (gg == null) {
			gg = this.nmsg(m.a, m.i, 1);
			loaded = false;
		} else {
			dbv.updateMsgG(gg.id_g, 0);
		}
		if (loaded) {
			dbv.updateMsgG(gg.id_g, m.i, new Date().getTime());
			this.doBroadcast(m);
		} else {
			this.doNmbBroadcast();
		}
		this.checkUnread();
		L.debug("Proc message:{}",m);
	}
	
	/**
	 * Only IOException is caught. Success writes status 16 and failure 32 to both the database and
	 * m. The SME broadcast then removes the message from sending.
	 */
	protected void doSms(Msg m,boolean begin) {
		if(begin){
			this.doSmbBroadcast(m);
		}
		try {
			this.sms(m.r,m.t, m.c);
			this.Db().update(m.i, 16);
			m.status=16;
		} catch (IOException e) {
			this.Db().update(m.i, 32);
			m.status=32;
		}
		this.doSmeBroadcast(m);
	}
	
	/**
	 * The SMB broadcast puts the message into sending before the upload. The POST sends token,
	 * pub=1 and m=C, and completion is handled by FCB.
	 */
	protected void doSms(Msg m,FPis pis) {
		this.doSmbBroadcast(m);
		Args.V args = Args.A(TOKEN, ImDbI.loadUsrToken_(this)).A("pub", "1").A("m", "C");
		F.doPost(this.uload_api, args, pis, new FCB(this,m));
	}
	
	public String doSms(String r,String text) {
		return this.doSms(r, 0, text);
	}

	/**
	 * The stored content is the file info as JSON. The local id is returned at once, while the
	 * upload runs on cmdh.
	 */
	public String doSms(String r, int t,FPis pis) {
		Msg m=this.addMsg(r, t,pis.info().toJson());
		this.cmdh.send(IC_MSG_S_F, new Pair<Msg, FPis>(m, pis));
		return m.i;
	}

	public String doSms(String r, int t, String text) {
		Msg m = this.addMsg(r, t, text);
		this.cmdh.send(IC_MSG_S, new Pair<Msg, Boolean>(m, true));
		return m.i;
	}

	/**
	 * Only messages with status 32 or 8 may be resent; an unknown mid gives a null mg and a
	 * NullPointerException. Type 0 resends as text. Other types parse the content as FInfo: an
	 * empty URL means the upload never finished, so the file is uploaded again under field "file";
	 * otherwise the message is resent as-is.
	 */
	public String doReSms(String mid) throws Exception {
		ImDbI.MsgG mg = this.Db().findByMid(mid);
		if (mg.status != 32 && mg.status != 8) {
			throw new Exception("current message status is " + mg.status + ", except 32,8");
		}
		mg.status = 8;
		this.Db().update(mg.i, 8);
		switch (mg.t) {
		case 0:
			this.cmdh.send(IC_MSG_S, new Pair<ImDbI.MsgG, Boolean>(mg, true));
			break;
		default:
			FInfo info = FInfo.fromJson(new String(mg.c));
			if (Util.isNullOrEmpty(info.getUrl())) {
				FPis pis = new FPis(this, info, "file");
				this.cmdh.send(IC_MSG_S_F, new Pair<ImDbI.MsgG, FPis>(mg, pis));
				break;
			}
			this.cmdh.send(IC_MSG_S, new Pair<ImDbI.MsgG, Boolean>(mg, true));
			break;
		}
		return mg.i;
	}

	/**
	 * Requires mine to be set. The content is encoded with the platform default charset, the
	 * status starts at 8, and the id is "LOC-" plus the next local number. The target's
	 * conversation is updated with this id and time.
	 */
	protected Msg addMsg(String r, int t, String text) {
		Msg m = new Msg(this.mine.id_g, r, t, text.getBytes(), 8);
		m.i = "LOC-" + this.Db().nmid();
		m.a=r;
		m.time = this.srvTime + (new Date().getTime() - locTime);
		this.Db().add(m);
		this.Db().updateMsgG(r, m.i, m.time);
		return m;
	}

	/**
	 * Failures are only logged, so a lost acknowledgement is not retried.
	 */
	protected void doMr_(Msg m, String a) {
		try {
			L.debug("sending mr to msg({},{}) is OK", m.i,a);
			this.imc.mr(a, m.i);
		} catch (Exception e) {
			L.debug("sending mr to msg({},{}) is ERR:{}", m.i, a,e.getMessage());
		}
	}

	public void doMr(Msg m,String a) {
		// Passes 1000L as an extra argument to send.
		this.cmdh.send(IC_MR, new Pair<Msg, String>(m, a), 1000L);
	}

	protected void doUr_() {
		try {
			this.ur();
		} catch (Exception e) {
			L.debug("doUr is ERR:{}", e.getMessage());
		}
	}

	public void doUr() {
		this.cmdh.send(IC_UR, new Object());
	}
	
	/**
	 * Fetches the full rinfo list and skips the user's own entry. Unknown entries are added as
	 * type 1 and known ones get their alias and image updated. For example, three entries (self,
	 * new, known) give a=1 and u=1, which triggers an NMB broadcast; zero changes send none.
	 */
	protected void doSyncRis_(){
		try{
			Args.V args=Args.A(TOKEN, ImDbI.loadUsrToken_(this)).A("m","C").A("_hc_", "NO");
			CRes<List<Rinfo>> ris=org.cny.awf.net.http.cres.SyncH.doGetLS(this.rinfo_api, args,Rinfo.class);
			if (ris.code != 0) {
				L.debug("request rinfo err->code:{},msg:{}", ris.code, ris.dmsg);
			}else{
				int a=0,u=0;
				for(Rinfo ri:ris.data){
					if(ri.r.equals(this.mine.id_g)){
						continue;
					}
					if(this.Db().find(ri.r, 1)==null){
						this.Db().addMsgG(ri.toMsg(1));
						a++;
					}else{
						this.Db().updateMsgG(ri.r, ri.alias, ri.img);
						u++;
					}
				}
				L.debug("sync added({}),updated({}) rinfo for type {}",a,u,1);
				if (a>0 || u>0) {
					this.doNmbBroadcast();
				}
			}
		}catch(Exception e){
			L.debug("request rinfo err->",e);
		}
	}
	
	public void doSyncRis(){
		this.cmdh.send(IC_SYNC_RIS, new Object());
	}
	
	protected void doChat(long uid,HandleCallback loaded){
		this.doChat(Args.A("tuid", uid), loaded);
	}
	
	protected void doChat(String r,HandleCallback loaded){
		this.doChat(Args.A("tr", r), loaded);
	}
	
	/**
	 * The callback receives the server code with the CRes, 1 with a message or exception, or 0
	 * with the conversation, which is created when absent.
	 */
	protected void doChat(Args.V args,HandleCallback loaded){
		try{
			args.A(TOKEN, ImDbI.loadUsrToken_(this)).A("m","C").A("_hc_", "NO");
			CRes<List<Rinfo>> ris=org.cny.awf.net.http.cres.SyncH.doGetLS(this.rinfo_api, args, Rinfo.class);
			if (ris.code != 0) {
				loaded.done(ris.code,ris);
			}else if(ris.data==null || ris.data.isEmpty()){
				loaded.done(1, "data is null");
			}else{
				Rinfo ri=ris.data.get(0);
				ImDbI.MsgG mg=this.Db().find(ri.r, 1);
				if(mg==null){
					mg=nmsg(ri, 1);
				}
				loaded.done(0, mg);
			}
		} catch (Exception e) {
			loaded.done(1, e);
		}
	}
	
	public void startChat(long uid, HandleCallback loaded){
		this.cmdh.send(IC_CHAT, new Pair<Long, HandleCallback>(uid,  loaded));
	}
	
	public void startChat(String r, HandleCallback loaded){
		this.cmdh.send(IC_CHAT_R, new Pair<String, HandleCallback>(r, loaded));
	}
	
	/**
	 * Picks one waiter uniformly at random from the list and reuses or creates its type 1
	 * conversation. The callback codes match doChat.
	 */
	protected void doWaiter(HandleCallback loaded){
		try{
			CRes<List<Waiter>> ris=org.cny.awf.net.http.cres.SyncH.doGetLS(this.waiter_api, null, Waiter.class);
			if (ris.code != 0) {
				loaded.done(ris.code,ris);
			}else if(ris.data==null || ris.data.isEmpty()){
				loaded.done(1, "data is null");
			}else{
				int idx=new Random().nextInt(ris.data.size());
				Waiter wt=ris.data.get(idx);
				ImDbI.MsgG mg=this.Db().find(wt.uuid, 1);
				if(mg==null){
					mg=nmsg(wt.uuid,wt.alias,wt.img, 1);
				}
				loaded.done(0, mg);
			}
		} catch (Exception e) {
			loaded.done(1, e);
		}
	}
	
	public void callWaiter(HandleCallback loaded){
		this.cmdh.send(IC_WAITER, loaded);
	}

	/**
	 * Computes the unread count once and uses it for both the notification number and the OUR
	 * broadcast.
	 */
	@Override
	protected Notification createNotify(Msg m) {
		NotificationCompat.Builder ncb = new NotificationCompat.Builder(this);
		int unread = this.sumUnread();
		this.execBuilder(ncb, m, unread);
		this.doUnreadBroadcase(unread);
		return ncb.build();
	}
	
	protected void execBuilder(NotificationCompat.Builder ncb,Msg m,int unread){
		Bitmap btm = BitmapFactory.decodeResource(getResources(), this.notifyLargeIcon());
		ncb.setSmallIcon(this.notifySmallIcon());
        ncb.setLargeIcon(btm);
        ncb.setContentTitle("你有" + unread + "新的消息");
        // Type 101 content is parsed as Notify JSON, and its HTML title and content replace the
        // defaults. If parsing fails, the raw text is shown under the unread-count title.
        if(m.t==101){
        	try{
        		Notify notify=Notify.fromJson(new String(m.c));
        		ncb.setContentTitle(Html.fromHtml(notify.title));
        		ncb.setContentText(Html.fromHtml(notify.content));
        	}catch(Exception e){
        		e.printStackTrace();
        		ncb.setContentText(new String(m.c));
        	}
        }else{
        	ncb.setContentText(new String(m.c));
        }
        ncb.setTicker("您有新消息");
        ncb.setNumber(unread);
        ncb.setLargeIcon(btm);
        ncb.setAutoCancel(true);
        
        // Tapping the notification opens the activity named by localAtyName as a launcher entry in
        // a new or reset task.
        Intent mit=new Intent(Intent.ACTION_MAIN);
        mit.addCategory(Intent.CATEGORY_LAUNCHER);
        mit.setComponent(new ComponentName(getPackageName(), this.localAtyName()));
        mit.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pit = PendingIntent.getActivity(this, 0, mit, 0);
        ncb.setContentIntent(pit);
	}
	
	protected String localAtyName(){
		return "";
	}
	
	/**
	 * The notify small icon resource.
	 * @return
	 */
	protected int notifySmallIcon(){
		return R.drawable.ic_launcher;
	}
	
	/**
	 * The notify large icon resource.
	 * @return
	 */
	protected int notifyLargeIcon(){
		return R.drawable.ic_launcher;
	}

	protected LocalBroadcastManager lbm;

	protected void doNmbBroadcast() {
		this.lbm.sendBroadcast(new Intent(NMB_ACTION));
	}

	/**
	 * The m.r array must be non-empty. Removing the message here ends the window in which
	 * findSending returns it.
	 */
	protected void doSmeBroadcast(Msg m) {
		Intent it = new Intent(SME_ACTION);
		it.putExtra("msg", m);
		this.lbm.sendBroadcast(it);
		it = new Intent(SME_ACTION + "-" + m.r[0]);
		it.putExtra("msg", m);
		this.lbm.sendBroadcast(it);
		synchronized (this.sending) {
			this.sending.remove(m.i);
		}
	}

	protected void doSfcBroadcast(Msg m) {
		Intent it = new Intent(SFC_ACTION);
		it.putExtra("msg", m);
		this.lbm.sendBroadcast(it);
		it = new Intent(SFC_ACTION+ "-" + m.r[0]);
		it.putExtra("msg", m);
		this.lbm.sendBroadcast(it);
	}

	/**
	 * Writes the rate onto the message itself before broadcasting it.
	 */
	protected void doSmpBroadcast(Msg m, float rate) {
		Intent it = new Intent(SMP_ACTION+ "-" + m.r[0]);
		m.rate=rate;
		it.putExtra("msg", m);
		this.lbm.sendBroadcast(it);
	}

	protected void doSmbBroadcast(Msg m) {
		Intent it = new Intent(SMB_ACTION);
		it.putExtra("msg", m);
		this.lbm.sendBroadcast(it);
		it = new Intent(SMB_ACTION+ "-" + m.r[0]);
		it.putExtra("msg", m);
		this.lbm.sendBroadcast(it);
		synchronized (this.sending) {
			this.sending.put(m.i, m);
		}
	}

	protected void doUnreadBroadcase(int ur) {
		Intent it = new Intent(OUR_ACTION);
		it.putExtra(UNREAD, ur);
		this.lbm.sendBroadcast(it);
	}

	/**
	 * Returns null once the SME broadcast has run or for an unknown id.
	 */
	public Msg findSending(String mid) {
		return this.sending.get(mid);
	}

	protected BroadcastReceiver ul_bc = new UsrLoginBc(this);

}
