// Stand-in for the IM server: a socket server on loopback (port from the system property
// standin.imPort, default 18081) speaking one JSON object a line, sharing the users and tokens of
// StandInServer. It logs users in and out, keeps groups, sends to "U-<tid>" or "G-<id>" (every
// member but the sender), pushes to every online receiver, keeps what is not acknowledged and
// pushes it again on "ur", and takes read receipts ("mr").
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.reflect.TypeToken;

import standin.StandInServer.User;

public class ImServer {
	private static ImServer running;

	final StandInServer srv;
	final int port;
	final Map<Long, User> known = new ConcurrentHashMap<>();
	final Map<String, List<Long>> groups = new ConcurrentHashMap<>();
	final Map<Long, Map<String, JsonObject>> pending = new ConcurrentHashMap<>();
	final Map<Long, Set<Conn>> online = new ConcurrentHashMap<>();
	final Set<Conn> conns = new CopyOnWriteArraySet<>();
	final AtomicLong mids = new AtomicLong(1), gids = new AtomicLong(1);
	private ServerSocket ss;

	public static synchronized ImServer start(StandInServer srv) {
		if (running == null) {
			running = new ImServer(srv, Integer.getInteger("standin.imPort", 18081));
			running.up();
		}
		return running;
	}

	/** The running IM server. */
	public static ImServer get() {
		return running;
	}

	private ImServer(StandInServer srv, int port) {
		this.srv = srv;
		this.port = port;
		try (InputStream in = StandInServer.class.getResourceAsStream("/standin/users.json")) {
			List<User> seed = StandInServer.GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
					new TypeToken<List<User>>() { }.getType());
			for (User u : seed) {
				known.put(u.tid, srv.user(u.usr));
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		for (Map<String, Object> g : ImGrpApi.SEED) {
			List<Long> ms = new ArrayList<>();
			for (Object m : (List<?>) g.get("members")) ms.add(((Number) m).longValue());
			groups.put((String) g.get("id"), ms);
		}
	}

	/** Opens the listening socket. */
	public synchronized void up() {
		if (ss != null) return;
		try {
			ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		final ServerSocket s = ss;
		daemon("standin-im", () -> {
			try {
				while (true) {
					Conn c = new Conn(s.accept());
					conns.add(c);
					daemon("standin-im-conn", c::run);
				}
			} catch (IOException e) {
				// closed by down()
			}
		});
	}

	/** Closes the listening socket and every connection: the server is down. */
	public synchronized void down() {
		try {
			if (ss != null) ss.close();
		} catch (IOException e) {
		}
		ss = null;
		for (Conn c : conns) c.close();
	}

	static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	// ---- users and groups ----

	/** The user of a live token (remembered for lookups by tid), or null. */
	public User byToken(String token) {
		User u = srv.userOf(token);
		if (u != null) known.put(u.tid, u);
		return u;
	}

	public User byId(String r) {
		if (r == null || !r.startsWith("U-")) return null;
		try {
			return known.get(Long.parseLong(r.substring(2)));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public User byTid(long tid) {
		return known.get(tid);
	}

	public List<User> users() {
		return new ArrayList<>(known.values());
	}

	public static String id(User u) {
		return "U-" + u.tid;
	}

	/** The user's real name when it has one, else the account. */
	public static String alias(User u) {
		for (Map<String, Object> a : u.attrs) {
			if ("realName".equals(a.get("a_key")) && a.get("s_val") != null) return a.get("s_val").toString();
		}
		return u.usr;
	}

	public String addGroup(List<Long> members) {
		String g = "G-" + gids.getAndIncrement();
		groups.put(g, new ArrayList<>(members));
		return g;
	}

	// ---- messages ----

	/** Sends c of type t from s to each receiver; null when done, else the refusal. */
	public String send(String s, String[] r, int t, String c) {
		List<String[]> to = new ArrayList<>();
		for (String one : r) {
			if (one.startsWith("G-")) {
				List<Long> ms = groups.get(one);
				if (ms == null) return "no such group: " + one;
				for (Long m : ms) {
					if (!("U-" + m).equals(s)) to.add(new String[] { "U-" + m, one });
				}
			} else if (byId(one) != null) {
				to.add(new String[] { one, null });
			} else {
				return "no such receiver: " + one;
			}
		}
		for (String[] d : to) {
			JsonObject m = new JsonObject();
			m.addProperty("i", "M-" + mids.getAndIncrement());
			m.addProperty("s", s);
			JsonArray ra = new JsonArray();
			ra.add(d[1] == null ? d[0] : d[1]);
			m.add("r", ra);
			if (d[1] != null) m.addProperty("a", d[1]);
			m.addProperty("t", t);
			m.addProperty("c", c);
			m.addProperty("time", System.currentTimeMillis());
			deliver(Long.parseLong(d[0].substring(2)), m);
		}
		return null;
	}

	void deliver(long tid, JsonObject m) {
		pending.computeIfAbsent(tid, k -> new ConcurrentHashMap<>()).put(m.get("i").getAsString(), m);
		for (Conn c : online.getOrDefault(tid, Set.of())) c.push(m);
	}

	/** One client connection. */
	class Conn {
		final Socket sock;
		User usr;

		Conn(Socket sock) {
			this.sock = sock;
		}

		void run() {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					JsonObject o = StandInServer.GSON.fromJson(line, JsonObject.class);
					JsonObject res = handle(o.get("cmd").getAsString(), o);
					res.add("id", o.get("id"));
					write(res);
				}
			} catch (Exception e) {
				// connection gone
			} finally {
				logout();
				conns.remove(this);
				close();
			}
		}

		JsonObject handle(String cmd, JsonObject o) {
			switch (cmd) {
			case "li":
				User u = byToken(str(o, "token"));
				if (u == null) return reply(301, "token invalid", null);
				logout();
				usr = u;
				online.computeIfAbsent(u.tid, k -> new CopyOnWriteArraySet<>()).add(this);
				JsonObject con = new JsonObject();
				con.addProperty("token", str(o, "token"));
				con.addProperty("r", id(u));
				return reply(0, null, con);
			case "lo":
				logout();
				return reply(0, null, null);
			}
			if (usr == null) return reply(401, "not logged in", null);
			switch (cmd) {
			case "sms":
				JsonElement r = o.get("r");
				String[] rs = StandInServer.GSON.fromJson(r, String[].class);
				String err = send(id(usr), rs, o.get("t").getAsInt(), str(o, "c"));
				return reply(err == null ? 0 : 404, err, null);
			case "mr":
				Map<String, JsonObject> p = pending.get(usr.tid);
				if (p != null) p.remove(str(o, "i"));
				return reply(0, null, null);
			case "ur":
				for (JsonObject m : pending.getOrDefault(usr.tid, Map.of()).values()) push(m);
				return reply(0, null, null);
			}
			return reply(400, "unknown command: " + cmd, null);
		}

		void logout() {
			if (usr != null) {
				Set<Conn> cs = online.get(usr.tid);
				if (cs != null) cs.remove(this);
				usr = null;
			}
		}

		void push(JsonObject m) {
			JsonObject o = new JsonObject();
			o.add("m", m);
			write(o);
		}

		synchronized void write(JsonObject o) {
			try {
				OutputStream out = sock.getOutputStream();
				out.write((o + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				sock.close();
			} catch (IOException e) {
			}
		}
	}

	static JsonObject reply(int code, String err, JsonObject res) {
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		if (err != null) o.addProperty("err", err);
		if (res != null) o.add("res", res);
		return o;
	}

	static String str(JsonObject o, String k) {
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}
}
