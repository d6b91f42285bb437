// Stand-in for the outside framework's IM service base (org.cny.awf.im.ImSrv): runs the connect,
// read and reconnect loop against the IM server (host and port from the service meta-data
// SRV-IM-HOST and SRV-IM-PORT), and offers li, lo, sms, ur and the read receipt over one JSON
// object a line.
package org.cny.awf.im;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.cny.jwf.im.Msg;
import org.cny.jwf.netw.bean.Con;
import org.cny.jwf.netw.r.Netw;
import org.cny.jwf.netw.r.NetwRunnable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public abstract class ImSrv extends Service implements NetwRunnable.Evn {
	private static final Logger L = LoggerFactory.getLogger(ImSrv.class);
	private static final Gson GS = new Gson();
	/** The id the notification of a new message is posted under. */
	public static final int NOTIFY_ID = 101;

	protected ServiceInfo info;
	protected long retry = 8000;
	protected Imc imc;

	private NetwRunnable nr;
	private Thread nrt;
	private volatile boolean running;
	private LocalBroadcastManager lbm_;

	public ImSrv() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			info = getPackageManager().getServiceInfo(new ComponentName(this, getClass()), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			info = new ServiceInfo();
		}
		if (info.metaData == null) {
			info.metaData = new Bundle();
		}
		lbm_ = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent it, int flags, int startId) {
		checkStart();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		NetwRunnable n = nr;
		if (n != null) {
			n.stop();
			nrt.interrupt();
		}
		super.onDestroy();
	}

	public ServiceInfo getInfo() {
		return info;
	}

	public String getHost() {
		return info.metaData.getString("SRV-IM-HOST", "127.0.0.1");
	}

	public int getPort() {
		return Integer.parseInt(String.valueOf(info.metaData.get("SRV-IM-PORT")));
	}

	public boolean isRunning() {
		return running;
	}

	/** Starts the connection loop unless it runs already. */
	public synchronized void checkStart() {
		if (running) {
			return;
		}
		running = true;
		nr = new NetwRunnable(this, getHost(), getPort(), retry);
		final NetwRunnable n = nr;
		nrt = new Thread(new Runnable() {
			@Override
			public void run() {
				n.run();
				running = false;
			}
		}, "ImSrv-netw");
		nrt.start();
	}

	// ---- hooks of the connection loop ----

	public abstract ImDb Db();

	public abstract void onMsg(Msg m);

	protected abstract Notification createNotify(Msg m);

	@Override
	public void begCon(NetwRunnable nr) throws Exception {
	}

	@Override
	public void onCon(NetwRunnable nr, Netw nw) throws Exception {
		imc = new Imc(nw);
	}

	@Override
	public void onErr(NetwRunnable nr, Throwable e) {
		Imc c = imc;
		imc = null;
		if (c != null) {
			c.fail(e);
		}
	}

	@Override
	public void onRecon() {
	}

	@Override
	public void endRun() {
	}

	@Override
	public void onLine(NetwRunnable nr, Netw nw, String line) throws Exception {
		JsonObject o = GS.fromJson(line, JsonObject.class);
		if (o.has("m")) {
			Msg m = toMsg(o.getAsJsonObject("m"));
			onMsg(m);
		} else if (imc != null) {
			imc.reply(o);
		}
	}

	protected Msg toMsg(JsonObject o) {
		Msg m = new Msg();
		m.i = str(o, "i");
		m.s = str(o, "s");
		m.r = o.has("r") ? GS.fromJson(o.get("r"), String[].class) : null;
		m.a = str(o, "a");
		m.t = o.has("t") ? o.get("t").getAsInt() : 0;
		String c = str(o, "c");
		m.c = c == null ? new byte[0] : c.getBytes(StandardCharsets.UTF_8);
		m.time = o.has("time") ? o.get("time").getAsLong() : System.currentTimeMillis();
		m.status = ImDb.MS_UNREAD;
		if (m.a == null && m.r != null && m.r.length > 0) {
			m.a = m.r[0].startsWith("G-") ? m.r[0] : m.s;
		}
		return m;
	}

	private static String str(JsonObject o, String k) {
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
	}

	// ---- requests ----

	protected Imc imc() throws IOException {
		Imc c = imc;
		if (c == null) {
			throw new IOException("not connected");
		}
		return c;
	}

	public Con.Res li(Map<String, Object> kvs) throws Exception {
		return conRes(imc().call("li", kvs), kvs);
	}

	public Con.Res lo(Map<String, Object> kvs) throws Exception {
		return conRes(imc().call("lo", kvs), kvs);
	}

	private Con.Res conRes(JsonObject o, Map<String, Object> kvs) {
		Con.Res res = GS.fromJson(o, Con.Res.class);
		if (res.code == 0) {
			if (res.res == null) {
				res.res = new Con();
			}
			if (res.res.token == null) {
				res.res.token = String.valueOf(kvs.get("token"));
			}
		}
		return res;
	}

	public void sms(String[] r, int t, byte[] c) throws IOException {
		Map<String, Object> kvs = new HashMap<String, Object>();
		kvs.put("r", r);
		kvs.put("t", t);
		kvs.put("c", new String(c, StandardCharsets.UTF_8));
		JsonObject o = imc().call("sms", kvs);
		if (o.get("code").getAsInt() != 0) {
			throw new IOException("send err:" + str(o, "err"));
		}
	}

	public void ur() throws Exception {
		imc().call("ur", new HashMap<String, Object>());
	}

	/** Local broadcasts of a message for a known conversation; a notification when its chat is not open. */
	protected void doBroadcast(Msg m) {
		Intent it = new Intent("ON_IMC");
		it.putExtra("msg", m);
		lbm_.sendBroadcast(it);
		it = new Intent("ON_IMC-A-" + m.a);
		it.putExtra("msg", m);
		if (!lbm_.sendBroadcast(it)) {
			Notification n = createNotify(m);
			if (n != null) {
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFY_ID, n);
			}
		}
	}

	/** The IM protocol client of one connection: numbered requests, each waiting for its reply. */
	public static class Imc {
		private final Netw nw;
		private final AtomicLong ids = new AtomicLong();
		private final Map<Long, JsonObject[]> wait = new HashMap<Long, JsonObject[]>();
		private Throwable err;

		public Imc(Netw nw) {
			this.nw = nw;
		}

		public JsonObject call(String cmd, Map<String, Object> kvs) throws IOException {
			long id = ids.incrementAndGet();
			JsonObject o = GS.toJsonTree(kvs).getAsJsonObject();
			o.addProperty("cmd", cmd);
			o.addProperty("id", id);
			JsonObject[] slot = new JsonObject[1];
			synchronized (this) {
				if (err != null) {
					throw new IOException(err);
				}
				wait.put(id, slot);
			}
			nw.writeLine(o.toString());
			long end = System.currentTimeMillis() + 10000;
			synchronized (this) {
				try {
					while (slot[0] == null && err == null && System.currentTimeMillis() < end) {
						wait(200);
					}
				} catch (InterruptedException e) {
					throw new IOException(e);
				} finally {
					wait.remove(id);
				}
				if (slot[0] == null) {
					throw new IOException(err == null ? "timeout of " + cmd : err.toString());
				}
				return slot[0];
			}
		}

		synchronized void reply(JsonObject o) {
			JsonObject[] slot = wait.get(o.get("id").getAsLong());
			if (slot != null) {
				slot[0] = o;
				notifyAll();
			}
		}

		synchronized void fail(Throwable e) {
			err = e;
			notifyAll();
		}

		/** Read receipt of message i in conversation a. */
		public void mr(String a, String i) throws IOException {
			Map<String, Object> kvs = new HashMap<String, Object>();
			kvs.put("a", a);
			kvs.put("i", i);
			call("mr", kvs);
		}
	}
}
