// Stand-in for the IM HTTP services under /im/: listRinfo (self, a receiver, a user id, or the
// contacts), the file upload that keeps the file and serves it at the URL it answers, the waiter
// list (users of ROLE admin answer as waiters), add-chat-grp creating a real group, and doPcm
// pushing a message through the IM server. It starts the IM socket server (ImServer).
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import standin.StandInServer.Req;
import standin.StandInServer.User;

public class ImApi implements StandInServer.Area {

	private StandInServer srv;
	private ImServer im;
	private final Map<String, Object[]> files = new ConcurrentHashMap<>();
	private final AtomicLong fids = new AtomicLong(1);

	@Override
	public void register(StandInServer srv) {
		this.srv = srv;
		this.im = ImServer.start(srv);
		srv.route("/im/usr/api/listRinfo", this::listRinfo);
		srv.route("/im/Fsrv/srv/api/uload", this::uload);
		srv.route("/im/f/", this::file);
		srv.route("/im/client-srv-list", this::waiters);
		srv.route("/im/usr/add-chat-grp", this::addChatGrp);
		srv.route("/im/usr/api/doPcm", this::doPcm);
	}

	static Map<String, Object> rinfo(User u) {
		return ImServer.map("r", ImServer.id(u), "alias", ImServer.alias(u), "img", null, "type", 1);
	}

	/** Answers a refusal: {"code":code,"msg":msg,"dmsg":msg}. */
	static void fail(Req r, int code, String msg) throws IOException {
		r.json(ImServer.map("code", code, "msg", msg, "dmsg", msg));
	}

	static Map<String, Object> group(String g) {
		return ImServer.map("r", g, "alias", "群聊" + g.substring(2), "img", null, "type", 2);
	}

	void listRinfo(Req r) throws IOException {
		List<Object> res = new ArrayList<>();
		if (r.param("tr") != null) {
			String tr = r.param("tr");
			User u = im.byId(tr);
			if (u != null) res.add(rinfo(u));
			else if (im.groups.containsKey(tr)) res.add(group(tr));
		} else if (r.param("tuid") != null) {
			User u = im.byTid(Long.parseLong(r.param("tuid")));
			if (u != null) res.add(rinfo(u));
		} else {
			User me = im.byToken(r.token());
			if (me == null) {
				fail(r, 301, "登录已失效，请重新登录");
				return;
			}
			if ("1".equals(r.param("self"))) {
				res.add(rinfo(me));
			} else {
				// the contacts: the user's groups and their members
				Set<Long> cs = new LinkedHashSet<>();
				for (Map.Entry<String, List<Long>> e : im.groups.entrySet()) {
					if (e.getValue().contains(me.tid)) {
						cs.addAll(e.getValue());
						res.add(group(e.getKey()));
					}
				}
				for (Long c : cs) {
					if (im.byTid(c) != null) res.add(rinfo(im.byTid(c)));
				}
			}
		}
		r.ok(res);
	}

	void uload(Req r) throws IOException {
		String ct = r.ex.getRequestHeaders().getFirst("Content-Type");
		String body = new String(r.readBody(), StandardCharsets.ISO_8859_1);
		String name = null;
		byte[] data = null;
		if (ct != null && ct.contains("boundary=")) {
			String b = "--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "");
			for (String part : body.split(java.util.regex.Pattern.quote(b))) {
				int h = part.indexOf("\r\n\r\n");
				if (h < 0) continue;
				String head = part.substring(0, h);
				String val = part.substring(h + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
				String pn = attr(head, "name");
				if (attr(head, "filename") != null) {
					name = new String(attr(head, "filename").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
					data = val.getBytes(StandardCharsets.ISO_8859_1);
				} else if (pn != null) {
					r.params.put(pn, new String(val.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				}
			}
		}
		if (im.byToken(r.token()) == null) {
			fail(r, 301, "登录已失效，请重新登录");
			return;
		}
		if (data == null) {
			fail(r, 1, "no file");
			return;
		}
		String id = fids.getAndIncrement() + "";
		files.put(id, new Object[] { name, data });
		r.ok("http://127.0.0.1:" + srv.port() + "/im/f/" + id + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
	}

	private static String attr(String head, String a) {
		int i = head.indexOf(" " + a + "=\"");
		if (i < 0) i = head.indexOf(";" + a + "=\"");
		if (i < 0) return null;
		int s = i + a.length() + 3;
		return head.substring(s, head.indexOf('"', s));
	}

	void file(Req r) throws IOException {
		String[] ps = r.path.split("/");
		Object[] f = ps.length > 3 ? files.get(ps[3]) : null;
		if (f == null) {
			r.status = 404;
			fail(r, 404, "no such file");
			return;
		}
		byte[] data = (byte[]) f[1];
		r.ex.sendResponseHeaders(200, data.length);
		try (OutputStream out = r.ex.getResponseBody()) {
			out.write(data);
		}
	}

	void waiters(Req r) throws IOException {
		List<Object> res = new ArrayList<>();
		for (User u : im.users()) {
			if ("admin".equals(u.role())) {
				res.add(ImServer.map("uuid", ImServer.id(u), "type", "USR", "alias", ImServer.alias(u), "img", null,
						"id", u.tid, "role", u.role(), "name", u.usr));
			}
		}
		r.ok(res);
	}

	void addChatGrp(Req r) throws IOException {
		User me = im.byToken(r.token());
		if (me == null) {
			fail(r, 301, "登录已失效，请重新登录");
			return;
		}
		List<Long> ms = new ArrayList<>();
		ms.add(me.tid);
		for (String u : (r.param("uids") == null ? "" : r.param("uids")).split(",")) {
			if (u.trim().isEmpty()) continue;
			long tid;
			try {
				tid = Long.parseLong(u.trim());
			} catch (NumberFormatException e) {
				fail(r, 2, "bad uid: " + u);
				return;
			}
			if (im.byTid(tid) == null) {
				fail(r, 2, "no such user: " + u);
				return;
			}
			if (!ms.contains(tid)) ms.add(tid);
		}
		r.ok(im.addGroup(ms));
	}

	void doPcm(Req r) throws IOException {
		User me = im.byToken(r.token());
		if (me == null) {
			fail(r, 301, "登录已失效，请重新登录");
			return;
		}
		String s = r.param("s") == null || r.param("s").isEmpty() ? ImServer.id(me) : r.param("s");
		int t;
		try {
			t = Integer.parseInt(r.param("t"));
		} catch (NumberFormatException e) {
			fail(r, 2, "bad type: " + r.param("t"));
			return;
		}
		String err = im.send(s, (r.param("r") == null ? "" : r.param("r")).split(","), t, r.param("c"));
		if (err != null) {
			fail(r, 3, err);
			return;
		}
		r.ok("");
	}
}
