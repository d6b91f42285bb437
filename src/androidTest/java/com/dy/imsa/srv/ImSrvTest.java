/*
 * Instrumentation tests that run the ImSrv service against live login, group and push HTTP
 * endpoints, with RC clients acting as remote peers over the service's host and port. Tests start
 * the service, poll until ims.mine is set, exchange messages, then poll the local store through
 * Db() or the peer's rc counter until the expected counts appear. Each test ends by shutting the
 * service down and polling isRunning until it turns false. setUp runs before every test and wipes
 * stored messages, message groups and the user token. The fields terr and tcode carry results out
 * of callbacks and broadcast receivers.
 */
package com.dy.imsa.srv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.test.ServiceTestCase;

import com.dy.imsa.ImsApp;
import com.dy.imsa.R;
import com.dy.imsa.bean.Rinfo;
import com.dy.imsa.srv.cb.CBack;
import com.dy.imsa.srv.cb.UsrLiCBack;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeoutException;

import junit.framework.Assert;

import org.cny.awf.net.http.H;
import org.cny.awf.net.http.HDb;
import org.cny.awf.net.http.f.F;
import org.cny.awf.net.http.f.FInfo;
import org.cny.awf.net.http.f.FPis;
import org.cny.awf.util.BroadcastAssert;
import org.cny.awf.util.CDL;
import org.cny.jwf.im.Msg;
import org.cny.jwf.im.c.RC;
import org.cny.jwf.util.FUtil;

public class ImSrvTest extends ServiceTestCase<ImSrv> {
	
	/**
	 * H.CTX is assigned before any database or HTTP call so they have a context. After clearing
	 * messages, message groups and the token, ImDbI.free() releases the instance that loadDb_
	 * opened.
	 */
	protected void setUp()throws Exception{
		H.CTX = mContext;
		ImDbI.loadDb_(mContext).clearMsg("");
		ImDbI.loadDb_(mContext).clearMsgG();
		ImDbI.storeUsrToken_(mContext, "");
		ImDbI.free();
	}
	
	/**
	 * terr keeps the first non-null error a CBack reports, because later callbacks only write it
	 * while it is still null. tcode takes the "code" extra of ON_ULI, or -99 when the extra is
	 * missing. Tests reset both at their start.
	 */
	Exception terr;
	int tcode; 

    public ImSrvTest() {
        super(ImSrv.class);
    }
    
    /**
     * Polls getUsrs() every 300 ms until it returns exactly 31. It fails once the summed sleep
     * passes 1,000,000 ms (about 16.7 minutes), and the TimeoutException is rethrown wrapped in a
     * RuntimeException.
     */
    public static void waits(ImSrv ims,int t) {
    	try {
    		long timeout = 0L;
    		while(ims.srvs.getUsrs() != 31) {
    			if(timeout > 1000L*1000L) {
    				throw new TimeoutException();
    			}
    			Thread.sleep(300L);
    			timeout += 300L;
    		}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
    }
    
    /**
     * Polls find(r, 1) until it returns a group whose id_g equals r. timeout steps 0, 300, …,
     * 9900, so there are 34 polls before the loop exits at 10200 and throws.
     */
    public static void waitr(ImSrv ims,String r) {
    	long timeout = 0L;
    	try {
    		while (timeout <= 1000 * 10L) {
				ImDbI.MsgG mg = ims.Db().find(r, 1);
				if (mg != null && mg.id_g.equals(r)) {
					return;
				}
				Thread.sleep(300L);
				timeout += 300L;
			}
    		throw new TimeoutException();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
    }
    
    /**
     * Needs exactly c entries from listMsgS(r), so a count above c keeps waiting until the roughly
     * 10 s limit. The timeout text reports the last size seen.
     */
    public static void waitmc(ImSrv ims,String r,int c) {
    	long timeout = 0L;
    	List<Msg> mg = null;
    	try {
    		while (timeout <= 1000 * 10L) {
				mg = ims.Db().listMsgS(r);
				if (mg != null && mg.size() == c) {
					return;
				}
				Thread.sleep(300L);
				timeout += 300L;
			}
    		throw new TimeoutException("expect:" + c + ",but:" + mg.size());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
    }
    
    /**
     * Same exact-count polling as waitmc, but over the per-conversation list from listMsgGs(r).
     */
    public static void waitac(ImSrv ims,String r,int c) {
    	long timeout = 0L;
    	List<ImDbI.MsgG> mg = null;
    	try {
    		while (timeout <= 1000 * 10L) {
				mg = ims.Db().listMsgGs(r);
				if (mg != null && mg.size() == c) {
					return;
				}
				Thread.sleep(300L);
				timeout += 300L;
			}
    		throw new TimeoutException("expect:" + c + ",but:" + mg.size());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
    }
    
    /**
     * Unlike the exact-count helpers, this one passes once rc.rc reaches i or more. Its limit is
     * 300,000 ms, five minutes.
     */
    public static void waitrc(RC rc,int i) {
    	long timeout = 0L;
    	try {
    		while (timeout <= 1000 * 300L) {
				if (rc.rc >= i) {
					return;
				}
				Thread.sleep(300L);
				timeout += 300L;
			}
    		throw new TimeoutException("rc is "+rc.rc);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
    }
     
    public void testLi()throws Exception{
    	terr = null;
    	tcode = 0;
		this.startService(null);
		ImSrv ims = this.getService();
		 
		ImSrvTest.waits(ims,31);
		assertEquals(ims.Srvs().getCons(),12);
		assertEquals(ims.Srvs().getUsrs(),31);
		
		while(ims.mine == null) {
			Thread.sleep(500L);
		}
		
		String tk = "";
		// 12 + 1 = 13 matches the ten first-round login callbacks, the one ON_ULI broadcast after
		// restart and the two second-round callbacks.
		CDL cdl = new CDL(12 + 1);
		for(int i=0;i<10;i++) {
			// After the loop, tk holds the token from the last login, "t9", which must be the one
			// persisted by loadUsrToken_.
			tk = ImsApp.login("http://203.0.113.57:7700/sso/api/login", "t" + i, "123");
			ims.doUsrLi(tk,new CBack<Rinfo>() {

				@Override
				public void done(Rinfo data, Exception err) {
					cdl.countDown();
					if(terr == null) {
						terr = err;
					}
				}
				
			});
		}
		
		cdl.waitc(10);
		assertNull(terr);
		assertEquals(tk,ImDbI.loadUsrToken_(mContext));
		assertEquals(ims.Srvs().getUsrs(),31);
		
		// Shutdown is asynchronous, so isRunning is polled before the post-shutdown counts (30 and
		// 10) are asserted.
		this.shutdownService();
		while(ims.isRunning()) {
			Thread.sleep(500L);
		}
		assertEquals(ims.Srvs().getUsrs(),30);
		assertEquals(ims.Srvs().getCons(),10);
		
		
		// The receiver is registered before the second startService so that the ON_ULI broadcast
		// sent during startup is caught. A missing extra yields -99 and fails the assertion of 0.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context c, Intent it) {
				tcode = it.getIntExtra("code", -99);
				cdl.countDown();
			}
		},new IntentFilter("ON_ULI"));
		
		this.startService(null);
		ImSrv ims1 = this.getService();
		cdl.waitc(11);
		assertEquals(0, tcode);
		
		// The token written before shutdown must survive the restart unchanged.
		assertEquals(tk,ImDbI.loadUsrToken_(mContext));
		
		while(ims1.mine == null) {
			Thread.sleep(500L);
		}
		
		// A second round logs in t0 and t1, so tk ends as t1's token.
		for(int i=0;i<2;i++) {
			tk = ImsApp.login("http://203.0.113.57:7700/sso/api/login", "t" + i, "123");
			ims1.doUsrLi(tk,new CBack<Rinfo>() {

				@Override
				public void done(Rinfo data, Exception err) {
					cdl.countDown();
					if(terr == null) {
						terr = err;
					}
				}
				
			});
		}
		cdl.await();
		
		assertNull(terr);
		assertEquals(tk,ImDbI.loadUsrToken_(mContext));
		// onBind(null) must return an ImBinder whose im() is non-null after these logins.
		assertNotNull(((ImBinder)ims1.onBind(null)).im());
		
		while(ims1.mine == null) {
			Thread.sleep(500L);
		}
		this.shutdownService();
		
		while(ims1.isRunning()) {
			Thread.sleep(500L);
		}
    }
    
    public void testMsg()throws Exception{
    	terr = null;
    	tcode = 0;
    	this.startService(null);
		ImSrv ims = this.getService();
		
		while(ims.mine == null) {
			Thread.sleep(500L);
		}
		String tk = ImsApp.login("http://203.0.113.57:7700/sso/api/login", "testing", "123");
		// login2 with empty credentials against anmli_api yields the token the RC peer uses for
		// li("20", …).
		UsrLiCBack ulc = ImsApp.login2(ims.anmli_api, "", "");
		RC rc = new RC(ims.getHost(),ims.getPort());
		rc.li("20",ulc.token);
		 
		
		int i;
		for(i=0;i<10;i++) {
			// Each round has the peer send to the service user and the service reply to the peer.
			// The expected 20 entries in listMsgGs therefore cover both directions, while listMsgS
			// and rc.rc count 10 each.
			rc.sms(ims.mine.id_g,0, "ssdd->" + i);
			ims.doSms(rc.r,"back-->" + i);
		}
		 
		waitmc(ims,rc.r,10);
		waitrc(rc,10);
		assertEquals(10,ims.Db().listMsgS(rc.r).size());
		assertEquals(10,rc.rc);
		assertEquals(20, ims.Db().listMsgGs(rc.r).size());
		assertEquals(1, ims.Db().listMsgG().size());
		assertEquals(2, ims.Db().listMsgG_().size());
		assertEquals(1, ims.Db().listMsgByType("1").size());
		assertEquals(10,ims.sumUnread());
		
		// Member ids are joined with commas after the "U-" prefix is stripped, e.g. "U-7" becomes
		// "7". The returned id gr is then used as a conversation target.
		String gr = ImsApp.addChatGrp("http://203.0.113.57:9801/usr/add-chat-grp", tk, ims.mine.id_g.replace("U-", "")+","+rc.r.replace("U-", ""));
		 
		for(i=0;i<10;i++) {
			rc.sms(gr,0, "ssdd->" + i);
			ims.doSms(gr,"back-->" + i);
		}
		
		// The peer also receives the service's group replies, so rc.rc climbs to 20.
		// listMsgGs(rc.r) stays at 20 because group traffic is stored under gr.
		waitmc(ims,rc.r,20);
		waitrc(rc,20);
		assertEquals(20,ims.Db().listMsgS(rc.r).size());
		assertEquals(20,rc.rc);
		assertEquals(20, ims.Db().listMsgGs(rc.r).size());
		assertEquals(2, ims.Db().listMsgG().size());
		assertEquals(3, ims.Db().listMsgG_().size());
		assertEquals(2, ims.Db().listMsgByType("1").size());
		assertEquals(20, ims.Db().listMsgGs(gr).size());
		
		assertEquals(20,ims.sumUnread());
		
		// The 3 s sleep gives checkUnread time to act before the service is shut down.
		ims.checkUnread();
		
		Thread.sleep(3000L);
		this.shutdownService();
		while(ims.isRunning()) {
			Thread.sleep(500L);
		}
		
    }
    
    public void testMsg2()throws Exception{
    	terr = null;
    	tcode = 0;
    	String tk = ImsApp.login("http://203.0.113.57:7700/sso/api/login", "testing", "123");
    	this.startService(null);
		ImSrv ims = this.getService();
		
		while(ims.mine == null) {
			Thread.sleep(500L);
		}
		UsrLiCBack ulc = ImsApp.login2(ims.anmli_api, "", "");
		RC rc = new RC(ims.getHost(),ims.getPort());
		rc.li("20",ulc.token);
		
		String gr = ImsApp.addChatGrp("http://203.0.113.57:9801/usr/add-chat-grp", tk, ims.mine.id_g.replace("U-", "")+","+rc.r.replace("U-", ""));
		rc.sms(gr,0, "group message->");
		// Waiting for the group entry before the direct message keeps the two arrivals apart.
		waitac(ims,gr,1);
		rc.sms(ims.mine.id_g,0, "ssdd->");
		waitac(ims,rc.r,1);
		// Waits until cmdh.ec() reports 0 before reading the conversation lists.
		while(ims.cmdh.ec() > 0) {
			Thread.sleep(500L);
		}
		
		List<ImDbI.MsgG> gss = ims.Db().listMsgG();
		assertEquals(2,gss.size());
		// For each conversation row from listMsgG, a equals id_g. For gr it is the group id,
		// otherwise the peer id.
		for(ImDbI.MsgG g:gss) {
			assertEquals(g.id_g, g.a);
			if(g.id_g.equals(gr)) {
				assertEquals(gr, g.a);
			}else {
				assertEquals(rc.r, g.a);
			}
		}
		
		// Incoming group entries are filed under a = gr, while id_g names the sender, rc.r.
		gss = ims.Db().listMsgGs(gr);
		for(ImDbI.MsgG g:gss) {
			assertEquals(gr,g.a);
			assertEquals(rc.r, g.id_g);
		}
		
		gss = ims.Db().listMsgGs(rc.r);
		for(ImDbI.MsgG g:gss) {
			assertEquals(rc.r,g.a);
			assertEquals(rc.r, g.id_g);
		}
		
		ims.doSms(gr, "group message->");
		waitrc(rc,1);
		ims.doSms(rc.r, "ssdd->");
		waitrc(rc,2);
		gss = ims.Db().listMsgGs(gr);
		assertEquals(2,gss.size());
		// Entries sent by the service carry s and id_g equal to mine.id_g and an i beginning with
		// "LOC". Peer entries keep id_g = rc.r.
		for(ImDbI.MsgG g:gss) {
			assertEquals(gr,g.a);
			if(g.id_g.equals(ims.mine.id_g)) {
				assertEquals(ims.mine.id_g,g.s);
				assertTrue(g.i.matches("^LOC.*"));
			}else {
				assertEquals(rc.r,g.id_g);
			}
		}
		
		gss = ims.Db().listMsgGs(rc.r);
		assertEquals(2,gss.size());
		for(ImDbI.MsgG g:gss) {
			assertEquals(rc.r,g.a);
			if(g.id_g.equals(ims.mine.id_g)) {
				assertEquals(ims.mine.id_g,g.s);
				assertTrue(g.i.matches("^LOC.*"));
			}else {
				assertEquals(rc.r,g.id_g);
			}
		}
		
		ImDbI.MsgG mg = ims.Db().find(rc.r, 1);
		assertNotNull(mg);
		// alias_g must be set and differ from the fixed alias string compared here.
		assertFalse(""+mg.alias_g, mg.alias_g == null || "匿名用户".equals(mg.alias_g));
		
		
		mg = ims.Db().find(gr, 1);
		assertNotNull(mg);
		assertFalse(""+mg.alias_g, mg.alias_g == null || "匿名用户".equals(mg.alias_g));
		
		assertEquals(2,ims.Db().listMsgG().size());
		 
		this.shutdownService();
		while(ims.isRunning()) {
			Thread.sleep(500L);
		}
		
    }
    
    public void testMsg3()throws Exception{
    	terr = null;
    	tcode = 0;
    	String tk = ImsApp.login("http://203.0.113.57:7700/sso/api/login", "testing", "123");
    	this.startService(null);
		ImSrv ims = this.getService();
		
		while(ims.mine == null) {
			Thread.sleep(500L);
		}
		UsrLiCBack ulc1 = ImsApp.login2(ims.anmli_api, "", "");
		UsrLiCBack ulc2 = ImsApp.login2(ims.anmli_api, "", "");
		RC rc1 = new RC(ims.getHost(),ims.getPort());
		RC rc2 = new RC(ims.getHost(),ims.getPort());
		rc1.li("20",ulc1.token);
		rc2.li("20",ulc2.token);
		
		String gr = ImsApp.addChatGrp("http://203.0.113.57:9801/usr/add-chat-grp", tk, ims.mine.id_g.replace("U-", "")+","+rc1.r.replace("U-", "")+","+rc2.r.replace("U-", ""));
		 
		int r1 = 0;
		int r2 = 0;
		int r3 = 0;
		int r4 = 0;
		// The first four rounds force cases 0 to 3 once each, so every counter is at least 1 and
		// each waitac has a conversation to find. After that, (int)(Math.random()*100) lies in
		// 0..99 and %4 maps it to 0..3.
		for(int i=0;i<100;i++) {
			int s = 0;
			if(i < 4) {
				s = i;
			}else {
				s = (int)(Math.random()*100)%4;
			}
			switch (s) {
			case 0:
				rc1.sms(ims.mine.id_g,0,"ssdd->1");
				r1 ++;
				break;
			case 1:
				rc2.sms(ims.mine.id_g,0,"ssdd->2");
				r2 ++;
				break;
			case 2:
				rc1.sms(gr,0,"ssdd->G->1");
				r3 ++;
				break;
			case 3:
				rc2.sms(gr,0,"ssdd->G->2");
				r4 ++;
				break;
			}
		}
		
		waitac(ims,rc1.r,r1);
		waitac(ims,rc2.r,r2);
		waitac(ims,gr,r3 + r4);
		while(ims.cmdh.ec() > 0) {
			Thread.sleep(500L);
		}
		List<ImDbI.MsgG> gss = ims.Db().listMsgG();
		// Three conversations are expected: rc1, rc2 and the group.
		assertEquals(3,gss.size());
		for(ImDbI.MsgG g:gss) {
			assertEquals(g.id_g, g.a);
		}
		this.shutdownService();
		while(ims.isRunning()) {
			Thread.sleep(500L);
		}
    }
    
    public void testMsg4()throws Exception {
    	terr = null;
    	tcode = 0;
    	String tk = ImsApp.login("http://203.0.113.57:7700/sso/api/login", "testing", "123");
    	this.startService(null);
		ImSrv ims = this.getService();
		// The overload without a callback is used, so progress is observed only through mine and
		// cmdh.ec().
		ims.doUsrLi(tk);
		
		while(ims.mine == null) {
			Thread.sleep(500L);
		}
		
		while(ims.cmdh.ec() > 0) {
			Thread.sleep(500L);
		}
		
		
		List<ImDbI.MsgG> mss = ims.Db().listMsgG();
		assertFalse(mss.isEmpty());
		
		// The test sends to its own id and to an existing conversation, logs in again with the
		// same token, and then requires the conversation count to be unchanged.
		ims.doSms(ims.mine.id_g, "abc");
		ims.doSms(mss.get(0).id_g, "abc");
		
		while(ims.cmdh.ec() > 0) {
			Thread.sleep(500L);
		}
		
		ims.doUsrLi(tk);
		
		while(ims.mine == null) {
			Thread.sleep(500L);
		}
		
		while(ims.cmdh.ec() > 0) {
			Thread.sleep(500L);
		}
		Thread.sleep(3000L);
		
		
		List<ImDbI.MsgG> mss2 = ims.Db().listMsgG();
		assertEquals(mss.size(),mss2.size());
		
		this.shutdownService();
		while(ims.isRunning()) {
			Thread.sleep(500L);
		}
    }
    
    public void testMsg5()throws Exception{
    	terr = null;
    	tcode = 0;
    	this.startService(null);
		ImSrv ims = this.getService();
		
		while(ims.mine == null) {
			Thread.sleep(500L);
		}
		UsrLiCBack ulc = ImsApp.login2(ims.anmli_api, "", "");
		RC rc = new RC(ims.getHost(),ims.getPort());
		rc.li("20",ulc.token);
		
		Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.ic_launcher);
		 
		for(int i=0;i<3;i++) {
			// Three type-2 messages are built with F.create from the launcher bitmap. The peer
			// must receive 3, and the store must hold 3 for that conversation.
			ims.doSms(rc.r, 2, F.create("file", bm));
		}
		waitrc(rc,3);
		assertEquals(3,rc.rc);
		assertEquals(3,ims.Db().listMsgGs(rc.r).size());
		
		this.shutdownService();
		while(ims.isRunning()) {
			Thread.sleep(500L);
		}
    }
    
    public void testMsg6()throws Exception{
    	terr = null;
    	tcode = 0;
    	this.startService(null);
		ImSrv ims = this.getService();
		
		while(ims.mine == null) {
			Thread.sleep(500L);
		}
		UsrLiCBack ulc = ImsApp.login2(ims.anmli_api, "", "");
		RC rc = new RC(ims.getHost(),ims.getPort());
		rc.li("20",ulc.token);
		int i;
		for(i=0;i<10;i++) {
			rc.sms(ims.mine.id_g,0, "ssdd->" + i);
			// Waiting for the peer's i+1-th message to be stored before replying gives a strict
			// alternation. The idx values read back are then checked to be strictly increasing.
			waitmc(ims,rc.r,i+1);  
			ims.doSms(rc.r,"back-->" + i);
		}
		 
		waitmc(ims,rc.r,10);
		waitrc(rc,10);
		
		List<Msg> ms = ims.Db().listMsgS(rc.r);
		for(i=0;i<ms.size()-1;i++) {
			assertTrue("wrong order",ms.get(i).idx < ms.get(i+1).idx);
		}
		
		this.shutdownService();
		while(ims.isRunning()) {
			Thread.sleep(500L);
		}
    }
    
    public void testPush1()throws Exception{
    	terr = null;
    	tcode = 0;
    	this.startService(null);
		ImSrv ims = this.getService();
		
		while(ims.mine == null) {
			Thread.sleep(500L);
		}
		String tk = ImsApp.login("http://203.0.113.57:7700/sso/api/login", "testing", "123");
		Rinfo ri = ImsApp.rinfo("http://203.0.113.57:9903/usr/api/listRinfo", tk,"");
		UsrLiCBack ulc1 = ImsApp.login2(ims.anmli_api, "", "");
		UsrLiCBack ulc2 = ImsApp.login2(ims.anmli_api, "", "");
		RC rc1 = new RC(ims.getHost(),ims.getPort());
		RC rc2 = new RC(ims.getHost(),ims.getPort());
		rc1.li("20",ulc1.token);
		rc2.li("20",ulc2.token);
		
		int i;
		for(i=0;i<3;i++) { 
			// doPcm posts over HTTP with the login token: three from rc1 to the service user,
			// three from rc2, then three with an empty first argument and a comma list of all
			// three ids.
			ImsApp.doPcm("http://203.0.113.57:9903/usr/api/doPcm", tk, rc1.r, ims.mine.id_g,0,"PCM-1->"+i); 
		}
		
		for(i=0;i<3;i++) {
			ImsApp.doPcm("http://203.0.113.57:9903/usr/api/doPcm", tk, rc2.r, ims.mine.id_g,0,"PCM-1->"+i); 
		}
		
		for(i=0;i<3;i++) {
			ImsApp.doPcm("http://203.0.113.57:9903/usr/api/doPcm", tk,  "", rc1.r+","+rc2.r+","+ims.mine.id_g,0,"PCM-2->"+i); 
		}
		
		// ri.r comes from listRinfo for the same token, and each of the three conversations must
		// reach 3 entries.
		waitac(ims,ri.r,3);
		waitac(ims,rc1.r,3);
		waitac(ims,rc2.r,3);
		this.shutdownService();
		while(ims.isRunning()) {
			Thread.sleep(500L);
		}
    }
    
    public void testSendFile() throws Exception{
    	terr = null;
		tcode = 0;
		this.startService(null);
		final ImSrv ims = this.getService();
		
		while(ims.mine == null) {
			Thread.sleep(500L);
		}
		UsrLiCBack ulc1 = ImsApp.login2(ims.anmli_api, "", "");
		RC rc1 = new RC(ims.getHost(),ims.getPort());
		rc1.li("20",ulc1.token);
		 
		// When ON_SMB fires, ims.sending must already be non-empty.
		BroadcastAssert smb = new BroadcastAssert(new BroadcastReceiver() { 
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				Assert.assertFalse(ims.sending.isEmpty());
			}
		}); 
		
		BroadcastAssert smp = new BroadcastAssert();
		BroadcastAssert sme = new BroadcastAssert();
		BroadcastAssert sfc = new BroadcastAssert();
		ims.lbm.registerReceiver(smb,new IntentFilter("ON_SMB"));
		ims.lbm.registerReceiver(smp,new IntentFilter("ON_SMP-"+rc1.r));
		ims.lbm.registerReceiver(sfc,new IntentFilter("ON_SFC-"+rc1.r));
		ims.lbm.registerReceiver(sme,new IntentFilter("ON_SME"));
		
		HDb db = HDb.loadDb_(getContext());
		File cf = db.newCacheF();
		// A 1024-byte cache file is created and wrapped as an FPis with setCached(false), then
		// sent as type 3.
		FUtil.create(cf.getAbsolutePath(),1024L);
		FPis pis = F.create("file", cf);
		pis.setCached(false);
		ims.doSms(rc1.r, 3, pis);
		 
		waitrc(rc1,1);
		// ON_SMB, ON_SFC-<peer> and ON_SME are each checked with except(1), and ON_SMP-<peer> with
		// more(0).
		smb.except(1);
		sfc.except(1);
		smp.more(0);
		sme.except(1);
		
		this.shutdownService();
		while(ims.isRunning()) {
			Thread.sleep(500L);
		}
    }
    
    public void testReSms()throws Exception{
    	terr = null;
    	tcode = 0;
    	this.startService(null);
		final ImSrv ims = this.getService();
		
		while(ims.mine == null) {
			Thread.sleep(500L);
		}
		UsrLiCBack ulc1 = ImsApp.login2(ims.anmli_api, "", "");
		RC rc1 = new RC(ims.getHost(),ims.getPort());
		rc1.li("20",ulc1.token);
		BroadcastAssert smb = new BroadcastAssert(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context c, Intent it) {
				Assert.assertFalse(ims.sending.isEmpty());
				// Every ON_SMB broadcast in this test must carry a Msg whose status is 8.
				Assert.assertEquals(8,((Msg)it.getSerializableExtra("msg")).status);
			}
		});
		BroadcastAssert smp = new BroadcastAssert();
		BroadcastAssert sme = new BroadcastAssert();
		
		ims.lbm.registerReceiver(smb,new IntentFilter("ON_SMB"));
		ims.lbm.registerReceiver(smp,new IntentFilter("ON_SMP-"+rc1.r));
		ims.lbm.registerReceiver(sme,new IntentFilter("ON_SME"));
		
		Msg mg = ims.addMsg(rc1.r, 0, "text");
		// The new text message is stored with status 32 before doReSms resends it by its id i.
		ims.Db().update(mg.i, 32);
		
		ims.doReSms(mg.i);
		waitrc(rc1,1);
		Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.ic_launcher);
		 
		
		String mid = ims.doSms(rc1.r, 2, F.create("file", bm));
		waitrc(rc1,2);
		ImDbI.MsgG mgg = ims.Db().findByMid(mid);
		// The stored content c of the sent image is parsed as FInfo JSON. It is resent as a new
		// type-2 message, and then again with its url set to null.
		FInfo info = FInfo.fromJson(new String(mgg.c));
		ims.doReSms(ims.addMsg(rc1.r, 2, info.toJson()).i);
		 
		waitrc(rc1,3); 
		
		info.setUrl(null);
		ims.doReSms(ims.addMsg(rc1.r, 2, info.toJson()).i);
		waitrc(rc1,4);
		 
		// There are four sends in all, so ON_SMB and ON_SME expect 4 and ON_SMP is checked with
		// more(3).
		smb.except(4);
		smp.more(3);
		sme.except(4);
		this.shutdownService();
		while(ims.isRunning()) {
			Thread.sleep(500L);
		}
    }
}
