/*
 * Instrumented tests drive MslChatAty end to end against a running ImSrv service. Each test method
 * starts the service, clears stored messages, groups and the user token, and waits until the
 * service reports 31 from getUsrs. It then launches the activity with a MsgG extra under "MG" and
 * hands off to a static run* helper. The send helpers log in, push three texts, images or files
 * through MslChatView on the UI thread, and poll the database until each of the three stored
 * groups reaches status 16. The receive helpers log in with a different account, call rc.sms
 * addressed to db.findMine().id_g with 0, 2 or 3 as its second argument, and use waitac to poll
 * until one group appears under rc.r.
 */
package com.dy.imsa.msl;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.test.ActivityInstrumentationTestCase2;

import com.dy.imsa.ImsApp;
import com.dy.imsa.R;
import com.dy.imsa.bean.Rinfo;
import com.dy.imsa.srv.ImDbI;
import com.dy.imsa.srv.ImDbI.MsgG;
import com.dy.imsa.srv.ImSrv;
import com.dy.imsa.srv.cb.CBack;
import com.dy.imsa.srv.cb.UsrLiCBack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.TimeoutException;

import junit.framework.Assert;

import org.cny.awf.util.CDL;
import org.cny.awf.util.Util;
import org.cny.jwf.im.c.RC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MslChatAtyTest extends ActivityInstrumentationTestCase2<MslChatAty>{
	/**
	 * Used only by the receive-image and receive-file helpers to log the JSON read from assets.
	 */
	private static final Logger	L	= LoggerFactory.getLogger(MslChatAty.class);
	
	Context ctx;
	Instrumentation instrumentation;
    
    public MslChatAtyTest() {
        super(MslChatAty.class);
    }
    
    /**
     * The fields are assigned before super.setUp() runs. ctx is the instrumentation's own context,
     * which the tests use to start ImSrv and reach the database.
     */
    @Override
    protected void setUp() throws Exception {
        this.instrumentation = this.getInstrumentation();
        ctx = getInstrumentation().getContext();
        super.setUp();
    }
    
    Exception terr;

	/**
	 * The activity must already be launched with mg as its "MG" extra. The helper fails if the
	 * database already holds any message for mg.a. It finishes only after all three sent groups
	 * reach status 16.
	 */
	public static void runSendText (final MslChatAty mca, MsgG mg)throws Throwable {		
		ImDbI db = ImDbI.loadDb_(mca);
		final MslChatView mcv = (MslChatView)mca.findViewById(R.id.msl_chat_rview);

		while(mcv.ims == null)Thread.sleep(500L);
		assertNotNull(mcv.ims);		
		assertEquals(0, db.listMsgS(mg.a).size());
		
		// cdl is counted down inside the login callback and waited on below, so sending starts
		// only after doUsrLi has reported back.
		CDL cdl = new CDL (1);
		String token = ImsApp.login("http://203.0.113.57:7700/sso/api/login", "测试用户一", "<password>");
    	mcv.ims.doUsrLi(token, new CBack<Rinfo>(){
			@Override
			public void done(Rinfo data, Exception err) {
				// countDown comes before the assertion so that the waiting thread is released even
				// if err is non-null and the assertion throws.
				cdl.countDown();
				Assert.assertNull(err);
			}
    	});
    	cdl.waitc(1);
    	
    	if(mcv.ims != null){
    		// init and the input and send calls touch views, so they run on the activity's UI
    		// thread. The test thread then continues by polling rather than waiting for this
    		// Runnable.
    		mca.runOnUiThread(new Runnable(){
    			@Override
    			public void run(){
    				mcv.init(mg);
    				for(int i = 0; i < 3; i++){
    					// Each pass sets the input to "testing1", "testing2" and "testing3" in
    					// turn before sendText, so three distinct messages are queued.
    					mcv.input.setText("testing" + (i + 1));
    					mcv.sendText();
    				}
    			}
    		});
    		
    		// Waits until getCount reaches at least 3, so the three sends have registered before
    		// the database is read.
    		while(mca.cview.mca.getCount() < 3){Thread.sleep(500L); }
    		
    		// Exactly three groups must exist for mg.id_g. The loop below relies on the re-read
    		// list keeping the same order, because it replaces entry i with index i of a fresh
    		// query.
    		List<MsgG> mg_ = db.listMsgGs(mg.id_g);
    		assertEquals(3, mg_.size());
    		// poll each message until it reaches status 16
    		for(int i = 0; i < 3; i++){
    			while(mg_.get(i).status != 16){
    				Thread.sleep(500L);
    				mg_.set(i, db.listMsgGs(mg.id_g).get(i));
    			}
    			assertEquals(16, mg_.get(i).status);
    		}
    	}
	}

	/**
	 * Same flow as runSendText, except that each of the three sends passes the ic_test drawable's
	 * resource Uri to sendImg.
	 */
	public static void runSendImage (final MslChatAty mca, MsgG mg)throws Throwable {		
		ImDbI db = ImDbI.loadDb_(mca);
		final MslChatView mcv = (MslChatView)mca.findViewById(R.id.msl_chat_rview);

		while(mcv.ims == null)Thread.sleep(500L);
		assertNotNull(mcv.ims);		
		assertEquals(0, db.listMsgS(mg.a).size());
		
		CDL cdl = new CDL (1);
		String token = ImsApp.login("http://203.0.113.57:7700/sso/api/login", "测试用户一", "<password>");
    	mcv.ims.doUsrLi(token, new CBack<Rinfo>(){
			@Override
			public void done(Rinfo data, Exception err) {
				cdl.countDown();
				Assert.assertNull(err);
			}
    	});
    	cdl.waitc(1);
    	
    	if(mcv.ims != null){
    		mca.runOnUiThread(new Runnable(){
    			@Override
    			public void run(){
    				mcv.init(mg);    				
    				for (int i = 0; i< 3; i++){
		    			Uri uri = null;
		    			try {
							// If findResUri throws NameNotFoundException, the trace is printed and
							// that iteration sends nothing. The getCount poll below would then
							// never reach 3.
							uri = Util.findResUri(mca.getApplicationContext(), R.drawable.ic_test);
	    	    			mcv.sendImg(uri, null);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
    				}
    			}
    		});
    		
    		while(mca.cview.mca.getCount() < 3){Thread.sleep(500L); }
    		
    		List<MsgG> mg_ = db.listMsgGs(mg.id_g);
    		assertEquals(3, mg_.size());
    		for(int i = 0; i < 3; i++){
    			while(mg_.get(i).status != 16){
    				Thread.sleep(500L);
    				mg_.set(i, db.listMsgGs(mg.id_g).get(i));
    			}
    			assertEquals(16, mg_.get(i).status);
    		}
    	}
	}

	/**
	 * Same flow as runSendImage, but the drawable Uri goes through sendFile, so three stored
	 * groups with status 16 are still expected.
	 */
	public static void runSendFile (final MslChatAty mca, MsgG mg)throws Throwable {		
		ImDbI db = ImDbI.loadDb_(mca);
		final MslChatView mcv = (MslChatView)mca.findViewById(R.id.msl_chat_rview);

		while(mcv.ims == null)Thread.sleep(500L);
		assertNotNull(mcv.ims);		
		assertEquals(0, db.listMsgS(mg.a).size());
		
		CDL cdl = new CDL (1);
		String token = ImsApp.login("http://203.0.113.57:7700/sso/api/login", "测试用户一", "<password>");
    	mcv.ims.doUsrLi(token, new CBack<Rinfo>(){
			@Override
			public void done(Rinfo data, Exception err) {
				cdl.countDown();
				Assert.assertNull(err);
			}
    	});
    	cdl.waitc(1);
    	
    	if(mcv.ims != null){
    		mca.runOnUiThread(new Runnable(){
    			@Override
    			public void run(){
    				mcv.init(mg);    				
    				for (int i = 0; i< 3; i++){
		    			Uri uri = null;
		    			try {
							uri = Util.findResUri(mca.getApplicationContext(), R.drawable.ic_test);
	    	    			mcv.sendFile(uri, null);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
    				}
    			}
    		});
    		
    		while(mca.cview.mca.getCount() < 3){Thread.sleep(500L); }
    		
    		List<MsgG> mg_ = db.listMsgGs(mg.id_g);
    		assertEquals(3, mg_.size());
    		for(int i = 0; i < 3; i++){
    			while(mg_.get(i).status != 16){
    				Thread.sleep(500L);
    				mg_.set(i, db.listMsgGs(mg.id_g).get(i));
    			}
    			assertEquals(16, mg_.get(i).status);
    		}
    	}
	}
	
	/**
	 * Logs in with a different account than the send helpers, then triggers one incoming message
	 * through rc instead of the UI. Success means exactly one group listed under rc.r within
	 * waitac's limit.
	 */
	public static void runReceiveText (final MslChatAty mca, MsgG mg, RC rc)throws Throwable {		
		ImDbI db = ImDbI.loadDb_(mca);
		final MslChatView mcv = (MslChatView)mca.findViewById(R.id.msl_chat_rview);

		while(mcv.ims == null)Thread.sleep(500L);
		assertNotNull(mcv.ims);		
		assertEquals(0, db.listMsgS(mg.a).size());
		
		CDL cdl = new CDL (1);
		String token = ImsApp.login("http://203.0.113.57:7700/sso/api/login", "测试用户二", "<password>");
    	mcv.ims.doUsrLi(token, new CBack<Rinfo>(){
			@Override
			public void done(Rinfo data, Exception err) {
				cdl.countDown();
				Assert.assertNull(err);
			}
    	});
    	cdl.waitc(1);
    	
    	if(mcv.ims != null){
    		mca.runOnUiThread(new Runnable(){
    			@Override
    			public void run(){
    				mcv.init(mg);
    			}
    		});
    		
    		// mine is loaded from the database and set on the view before rc.sms, because its id_g
    		// is the address passed in the next call.
    		mcv.mine = db.findMine();
    		rc.sms(mcv.mine.id_g,  0, "ssdd->");
    		
    		// Throws a RuntimeException if the count under rc.r is not 1 within about 20 seconds.
    		waitac(mcv.ims, rc.r, 1);
    		assertEquals(1, db.listMsgGs(rc.r).size());
    	}
	}

	/**
	 * Like runReceiveText, but the message body is the text of the image.json asset, sent with 2
	 * as the second argument to rc.sms.
	 */
	public static void runReceiveImage (final MslChatAty mca, MsgG mg, RC rc)throws Throwable {		
		ImDbI db = ImDbI.loadDb_(mca);
		final MslChatView mcv = (MslChatView)mca.findViewById(R.id.msl_chat_rview);

		while(mcv.ims == null)Thread.sleep(500L);
		assertNotNull(mcv.ims);		
		assertEquals(0, db.listMsgS(mg.a).size());
		
		CDL cdl = new CDL (1);
		String token = ImsApp.login("http://203.0.113.57:7700/sso/api/login", "测试用户二", "<password>");
    	mcv.ims.doUsrLi(token, new CBack<Rinfo>(){
			@Override
			public void done(Rinfo data, Exception err) {
				cdl.countDown();
				Assert.assertNull(err);
			}
    	});
    	cdl.waitc(1);
    	
    	if(mcv.ims != null){
    		mca.runOnUiThread(new Runnable(){
    			@Override
    			public void run(){
    				mcv.init(mg);
    			}
    		});
    		
        	InputStream is = null;
    		// Reads image.json from the app's assets, not the test context's assets, joining lines
    		// with no separator. For example, two lines {"a": and 1} become {"a":1}.
    		AssetManager am = mca.getApplicationContext().getResources().getAssets();
    		try {
    			is = am.open("image.json");		
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		StringBuffer sb = new StringBuffer();
    			
    		BufferedReader reader = null;
    		try{
    			reader = new BufferedReader(new InputStreamReader(is));
    			String line;
    			while((line = reader.readLine()) != null){
    				sb.append(line);
    			}
    			if(sb != null && sb.length() > 0){
    				L.debug("image json : {}", sb.toString());
    			}
    		} catch(Exception ex){
    			throw new RuntimeException(ex.getMessage());
    		} finally{ 
    			// Both the stream and the reader are closed in finally. Close failures are only
    			// printed, so they do not mask the result.
    			try{
    				if(is != null){is.close();}
    				if(reader != null){reader.close();}
    			}catch(IOException ex){ex.printStackTrace();}
    		}
    		
    		String json = sb.toString();
    		assertNotNull(json);
    		
    		mcv.mine = db.findMine();
    		rc.sms(mcv.mine.id_g,  2, json);
    		
    		waitac(mcv.ims, rc.r, 1);
    		// After waitac sees one group, the helper sleeps a further second and then re-reads
    		// the count, so it still requires exactly one group at that later moment.
    		Thread.sleep(1000L);
    		assertEquals(1, db.listMsgGs(rc.r).size());
    	}
	}

	/**
	 * Identical to runReceiveImage apart from passing 3 instead of 2 to rc.sms. It reuses the same
	 * image.json text as the body.
	 */
	public static void runReceiveFile (final MslChatAty mca, MsgG mg, RC rc)throws Throwable {		
		ImDbI db = ImDbI.loadDb_(mca);
		final MslChatView mcv = (MslChatView)mca.findViewById(R.id.msl_chat_rview);

		while(mcv.ims == null)Thread.sleep(500L);
		assertNotNull(mcv.ims);		
		assertEquals(0, db.listMsgS(mg.a).size());
		
		CDL cdl = new CDL (1);
		String token = ImsApp.login("http://203.0.113.57:7700/sso/api/login", "测试用户二", "<password>");
    	mcv.ims.doUsrLi(token, new CBack<Rinfo>(){
			@Override
			public void done(Rinfo data, Exception err) {
				cdl.countDown();
				Assert.assertNull(err);
			}
    	});
    	cdl.waitc(1);
    	
    	if(mcv.ims != null){
    		mca.runOnUiThread(new Runnable(){
    			@Override
    			public void run(){
    				mcv.init(mg);
    			}
    		});
    		
        	InputStream is = null;
    		AssetManager am = mca.getApplicationContext().getResources().getAssets();
    		try {
    			is = am.open("image.json");		
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		StringBuffer sb = new StringBuffer();
    			
    		BufferedReader reader = null;
    		try{
    			reader = new BufferedReader(new InputStreamReader(is));
    			String line;
    			while((line = reader.readLine()) != null){
    				sb.append(line);
    			}
    			if(sb != null && sb.length() > 0){
    				L.debug("image json : {}", sb.toString());
    			}
    		} catch(Exception ex){
    			throw new RuntimeException(ex.getMessage());
    		} finally{ 
    			try{
    				if(is != null){is.close();}
    				if(reader != null){reader.close();}
    			}catch(IOException ex){ex.printStackTrace();}
    		}
    		
    		String json = sb.toString();
    		assertNotNull(json);
    		
    		mcv.mine = db.findMine();
    		rc.sms(mcv.mine.id_g,  3, json);
    		
    		waitac(mcv.ims, rc.r, 1);
    		Thread.sleep(1000L);
    		assertEquals(1, db.listMsgGs(rc.r).size());
    	}
	}
	
    /**
     * Every test method follows the same order: start ImSrv, clear stored messages, groups and
     * token, wait for the service, build the intent, then launch. Clearing first is what lets the
     * helper's empty-message assertion pass.
     */
    public void testSendText() throws Throwable {
    	ctx.startService(new Intent(ctx, ImSrv.class));
    	
    	ImDbI db = ImDbI.loadDb_(ctx);
		// The clears run twice, once on db and once on freshly loaded handles. An empty token is
		// stored so the helper's doUsrLi starts from a logged-out state.
		db.clearMsg("");
		db.clearMsgG();
		ImDbI.loadDb_(ctx).clearMsg("");
		ImDbI.loadDb_(ctx).clearMsgG();    	
    	ImDbI.storeUsrToken_(ctx, "");
    	
    	while((ImSrv.SRV == null)||(ImSrv.SRV.Srvs() == null))Thread.sleep(500L);
    	while(ImSrv.SRV.Srvs().getUsrs() != 31)Thread.sleep(500L);
    	
    	 MsgG mg = new MsgG("U-203362", "示例学校陈同学", "LOC-0", "http://ims.example/img/women-teacher.png", 1, 1432888829962L, 0);
    	 Intent it = new Intent(ctx, MslChatAty.class);
    	 it.putExtra("MG", mg);
    	 // setActivityIntent must come before getActivity, because getActivity launches the
    	 // activity with whatever intent is set at that point.
    	 this.setActivityIntent(it);
    	 
    	 MslChatAty mca = this.getActivity();
    	 this.runSendText(mca, mg);
    	 
    	 Thread.sleep(500L);
    	 
    	 ((MslChatAty)this.getActivity()).finish();
    }
    
    
    public void testReceiveText()throws Throwable{
    	ctx.startService(new Intent(ctx, ImSrv.class));
    	
    	ImDbI db = ImDbI.loadDb_(ctx);
		db.clearMsg("");
		db.clearMsgG();
		ImDbI.loadDb_(ctx).clearMsg("");
		ImDbI.loadDb_(ctx).clearMsgG();    	
    	ImDbI.storeUsrToken_(ctx, "");
    	
    	while((ImSrv.SRV == null)||(ImSrv.SRV.Srvs() == null))Thread.sleep(500L);
    	while(ImSrv.SRV.Srvs().getUsrs() != 31)Thread.sleep(500L);

    	// An anonymous login supplies a token, and rc connects to the same host and port the
    	// service uses. The chat target mg is then built from rc.r, so the conversation opened in
    	// the activity is the one rc sends into.
    	UsrLiCBack ulc = ImsApp.login2("http://203.0.113.57:7700/sso/api/anonymousLogin", "", "");    	
		RC rc = new RC(ImSrv.SRV.getHost(), ImSrv.SRV.getPort());
	    rc.li("20", ulc.token);
	    
	    MsgG mg = new MsgG(rc.r, "匿名登录", "LOC-0", "http://ims.example/img/women-teacher.png", 1, 1432888829962L, 0);
	    Intent it = new Intent(ctx, MslChatAty.class);
	    it.putExtra("MG", mg);
	    this.setActivityIntent(it);
	    
	    MslChatAty mca = this.getActivity();
	    this.runReceiveText(mca, mg, rc);
	    	 
	    Thread.sleep(500L);
	    	 
	    ((MslChatAty)this.getActivity()).finish();
    }
    
    /**
     * Polls ims.Db().listMsgGs(r) every 300 ms until it returns exactly c groups. Only the sleeps
     * count toward the limit, so query time is not included.
     */
    public static void waitac(ImSrv ims, String r, int c){
    	long timeout = 0;
    	List<MsgG> mg = null;    	
    	try{
    		// Trace: each miss adds 300, so after 66 misses timeout is 19800 and the loop runs
    		// once more. A 67th miss makes it 20100 and ends the loop, about 20.1 s of sleep. A
    		// match breaks out with timeout at most 20000, so no exception is thrown.
    		while(timeout <= 20000){
    			mg = ims.Db().listMsgGs(r);
    			if((mg) != null && (mg.size() == c)){break;} else {Thread.sleep(300L);timeout += 300;}
    		}
    		// The TimeoutException reports the expected count against the last list size. The
    		// catch wraps it, and an interrupt from sleep, in a RuntimeException, so callers need
    		// no checked-exception handling.
    		if(timeout > 20000){throw new TimeoutException("expect:"+c+",but:" + mg .size());}
    	}catch(Exception ex){throw new RuntimeException(ex);}
    }
    
    /**
     * Same setup as testSendText, with runSendImage doing the three image sends.
     */
    public void testSendImage() throws Throwable {
     	ctx.startService(new Intent(ctx, ImSrv.class));
    	
    	ImDbI db = ImDbI.loadDb_(ctx);
		db.clearMsg("");
		db.clearMsgG();
		ImDbI.loadDb_(ctx).clearMsg("");
		ImDbI.loadDb_(ctx).clearMsgG();    	
    	ImDbI.storeUsrToken_(ctx, "");
    	
    	while((ImSrv.SRV == null)||(ImSrv.SRV.Srvs() == null))Thread.sleep(500L);
    	while(ImSrv.SRV.Srvs().getUsrs() != 31)Thread.sleep(500L);
    	
    	 MsgG mg = new MsgG("U-203362", "示例学校陈同学", "LOC-0", "http://ims.example/img/women-teacher.png", 1, 1432888829962L, 0);
    	 Intent it = new Intent(ctx, MslChatAty.class);
    	 it.putExtra("MG", mg);
    	 this.setActivityIntent(it);
    	 
    	 MslChatAty mca = this.getActivity();
    	 this.runSendImage(mca, mg);
    	 
    	 Thread.sleep(500L);
    	 
    	 ((MslChatAty)this.getActivity()).finish();
    }
    
    
    /**
     * Same setup as testReceiveText, with runReceiveImage delivering the image.json body through
     * rc.
     */
    public void testReceiveImage()throws Throwable{
    	ctx.startService(new Intent(ctx, ImSrv.class));
    	
    	ImDbI db = ImDbI.loadDb_(ctx);
		db.clearMsg("");
		db.clearMsgG();
		ImDbI.loadDb_(ctx).clearMsg("");
		ImDbI.loadDb_(ctx).clearMsgG();    	
    	ImDbI.storeUsrToken_(ctx, "");
    	
    	while((ImSrv.SRV == null)||(ImSrv.SRV.Srvs() == null))Thread.sleep(500L);
    	while(ImSrv.SRV.Srvs().getUsrs() != 31)Thread.sleep(500L);

    	UsrLiCBack ulc = ImsApp.login2("http://203.0.113.57:7700/sso/api/anonymousLogin", "", "");    	
		RC rc = new RC(ImSrv.SRV.getHost(), ImSrv.SRV.getPort());
	    rc.li("20", ulc.token);
	    
	    MsgG mg = new MsgG(rc.r, "匿名登录", "LOC-0", "http://ims.example/img/women-teacher.png", 1, 1432888829962L, 0);
	    Intent it = new Intent(ctx, MslChatAty.class);
	    it.putExtra("MG", mg);
	    this.setActivityIntent(it);
	    
	    MslChatAty mca = this.getActivity();
	    this.runReceiveImage(mca, mg, rc);
	    	 
	    Thread.sleep(500L);
	    	 
	    ((MslChatAty)this.getActivity()).finish();
    }

    
    /**
     * Same setup as testSendText, with runSendFile doing the three file sends.
     */
    public void testSendFile() throws Throwable {
    	ctx.startService(new Intent(ctx, ImSrv.class));
    	
    	ImDbI db = ImDbI.loadDb_(ctx);
		db.clearMsg("");
		db.clearMsgG();
		ImDbI.loadDb_(ctx).clearMsg("");
		ImDbI.loadDb_(ctx).clearMsgG();    	
    	ImDbI.storeUsrToken_(ctx, "");
    	
    	while((ImSrv.SRV == null)||(ImSrv.SRV.Srvs() == null))Thread.sleep(500L);
    	while(ImSrv.SRV.Srvs().getUsrs() != 31)Thread.sleep(500L);
    	
    	 MsgG mg = new MsgG("U-203362", "示例学校陈同学", "LOC-0", "http://ims.example/img/women-teacher.png", 1, 1432888829962L, 0);
    	 Intent it = new Intent(ctx, MslChatAty.class);
    	 it.putExtra("MG", mg);
    	 this.setActivityIntent(it);
    	 
    	 MslChatAty mca = this.getActivity();
    	 this.runSendFile(mca, mg);
    	 
    	 Thread.sleep(500L);
    	 
    	 ((MslChatAty)this.getActivity()).finish();
    }
        
    /**
     * Same setup as testReceiveText, with runReceiveFile sending the asset text with 3 as the
     * second argument.
     */
    public void testReceiveFile()throws Throwable{
    	ctx.startService(new Intent(ctx, ImSrv.class));
    	
    	ImDbI db = ImDbI.loadDb_(ctx);
		db.clearMsg("");
		db.clearMsgG();
		ImDbI.loadDb_(ctx).clearMsg("");
		ImDbI.loadDb_(ctx).clearMsgG();    	
    	ImDbI.storeUsrToken_(ctx, "");
    	
    	while((ImSrv.SRV == null)||(ImSrv.SRV.Srvs() == null))Thread.sleep(500L);
    	while(ImSrv.SRV.Srvs().getUsrs() != 31)Thread.sleep(500L);

    	UsrLiCBack ulc = ImsApp.login2("http://203.0.113.57:7700/sso/api/anonymousLogin", "", "");    	
		RC rc = new RC(ImSrv.SRV.getHost(), ImSrv.SRV.getPort());
	    rc.li("20", ulc.token);
	    
	    MsgG mg = new MsgG(rc.r, "匿名登录", "LOC-0", "http://ims.example/img/women-teacher.png", 1, 1432888829962L, 0);
	    Intent it = new Intent(ctx, MslChatAty.class);
	    it.putExtra("MG", mg);
	    this.setActivityIntent(it);
	    
	    MslChatAty mca = this.getActivity();
	    this.runReceiveFile(mca, mg, rc);
	    	 
	    Thread.sleep(500L);
	    	 
	    ((MslChatAty)this.getActivity()).finish();
    }

}
