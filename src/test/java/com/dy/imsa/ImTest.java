/*
 * Base class for the IM tests under Robolectric. Before each test it starts StandInServer and
 * clears the IM database; after each test it destroys the services it started and resets the ImSrv
 * and LocalBroadcastManager singletons. signIn brings up the app's IM service and signs it in
 * through the "SSO" broadcast. until polls a condition while moving the main looper's clock, and
 * listen and last record local broadcasts for checking. Peer is a raw socket client that speaks
 * the line-per-JSON IM protocol as a second user.
 */
package com.dy.imsa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dy.imsa.srv.Cmds;
import com.dy.imsa.srv.ImDbI;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/** Starts the stand-in server; waits while idling the main looper; a bare IM client as the other user. */
@RunWith(RobolectricTestRunner.class)
public abstract class ImTest {
	/**
	 * Ports come from the system properties standin.port and standin.imPort, with 18080 and 18081
	 * as defaults.
	 */
	public static final String HOST = "http://127.0.0.1:" + Integer.getInteger("standin.port", 18080);
	public static final String SSO = HOST + "/sso/api/login";
	public static final String IMU = HOST + "/im/usr/";
	protected Context ctx;
	protected final List<ServiceController<?>> srvs = new ArrayList<>();
	/**
	 * Filled by the receivers from listen and read by last; a test clears it to ignore earlier
	 * broadcasts.
	 */
	protected final List<Intent> got = new ArrayList<>();

	@Before
	public void setUpIm() {
		StandInServer.start();
		ctx = RuntimeEnvironment.getApplication();
		// Frees the IM database so a test starts without an open instance left behind.
		ImDbI.free();
	}

	@After
	public void tearDownIm() throws Exception {
		// Only services started through start are destroyed here.
		for (ServiceController<?> s : srvs) s.destroy();
		com.dy.imsa.srv.ImSrv.SRV = null;
		ImDbI.free();
		// LocalBroadcastManager keeps its singleton in a private static field, so it is set to
		// null to drop the receivers one test registered before the next test runs.
		java.lang.reflect.Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** The app's IM service (started once per test) signed in through the SSO broadcast as usr. */
	protected com.dy.imsa.srv.ImSrv signIn(String usr, String pwd) throws Exception {
		// The first call in a test builds and starts the service; later calls reuse the instance
		// kept in ImSrv.SRV.
		final com.dy.imsa.srv.ImSrv ims = srvs.isEmpty() ? start(Robolectric.buildService(com.dy.prta.im.ImSrv.class))
				: com.dy.imsa.srv.ImSrv.SRV;
		// Sign-in waits for this connection count, so the broadcast is not sent before the service
		// is ready for it.
		until(() -> ims.Srvs().getCons() == 12);
		final String tk = ImsApp.login(SSO, usr, pwd);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("SSO").putExtra("token", tk));
		// Done once the service has stored the same token and its user count has reached 31; then
		// the queued commands are drained.
		until(() -> tk.equals(ImDbI.loadUsrToken_(ctx)) && ims.Srvs().getUsrs() == 31);
		Cmds.drain(ims);
		return ims;
	}

	protected <T extends android.app.Service> T start(ServiceController<T> sc) {
		srvs.add(sc);
		// The service is created and then given one start command with flags 0 and start id 1.
		return sc.create().startCommand(0, 1).get();
	}

	/** Records the local broadcasts of these actions in got. */
	protected void listen(String... actions) {
		for (String a : actions) {
			LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent it) {
					got.add(it);
				}
			}, new IntentFilter(a));
		}
	}

	protected Intent last(String action) {
		Intent r = null;
		// Keeps overwriting r, so it returns the latest intent with that action, or null if none
		// came.
		for (Intent i : got) if (i.getAction().equals(action)) r = i;
		return r;
	}

	public static void until(Callable<Boolean> c) throws Exception {
		// A 20-second limit; a condition that stays false fails the test with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!c.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// delayed commands of the service wait for the clock, which only moves here
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			// The short real sleep lets background threads move on between looper steps.
			Thread.sleep(20);
		}
		// After success the looper runs once more, so work posted by the last step has finished
		// before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Another user on the IM socket. */
	public static class Peer {
		final Socket s;
		final BufferedReader in;
		public String r;
		/** The contents pushed while waiting for replies. */
		public final List<String> pushed = new ArrayList<>();

		public Peer(String token) throws Exception {
			s = new Socket("127.0.0.1", Integer.getInteger("standin.imPort", 18081));
			// A 15-second read timeout makes a reply that never comes fail the test instead of
			// hanging it.
			s.setSoTimeout(15000);
			in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			// Signs in with the "li" command and keeps the "r" value of the reply as this peer's
			// id.
			r = call("{\"cmd\":\"li\",\"token\":\"" + token + "\"}").getAsJsonObject("res").get("r").getAsString();
		}

		public JsonObject call(String cmd) throws Exception {
			OutputStream out = s.getOutputStream();
			// Every "{" gets "id":1 put after it, nested ones too, so content sent through call
			// must not contain a raw "{"; echo escapes it for this reason.
			out.write((cmd.replace("{", "{\"id\":1,") + "\n").getBytes(StandardCharsets.UTF_8));
			JsonObject o;
			// Lines with "m" are pushes, not the reply; their "c" values are saved in pushed, and
			// reading goes on until the first line without "m".
			while ((o = JsonParser.parseString(in.readLine()).getAsJsonObject()).has("m")) {
				pushed.add(o.getAsJsonObject("m").get("c").getAsString());
			}
			return o;
		}

		public void sms(String to, String text) throws Exception {
			call("{\"cmd\":\"sms\",\"r\":[\"" + to + "\"],\"t\":0,\"c\":\"" + text + "\"}");
		}

		/** The next message pushed to this user. */
		public JsonObject next() throws Exception {
			JsonObject o;
			while (!(o = JsonParser.parseString(in.readLine()).getAsJsonObject()).has("m")) ;
			return o.getAsJsonObject("m");
		}

		public void close() throws Exception {
			s.close();
		}
	}
}
