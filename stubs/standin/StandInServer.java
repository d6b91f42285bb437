// Stand-in for the app's servers (SSO, user centre, and later mall, rcp, dms, IM): one small HTTP
// server on 127.0.0.1 with its state in memory, seeded from standin/users.json on the classpath.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class StandInServer {

    /** One area of the servers (SSO, mall, ...): registers its routes when the server starts. */
    public interface Area {
        void register(StandInServer srv);
    }

    /** Answers one request. */
    public interface Handler {
        void handle(Req r) throws IOException;
    }

    /** A signed-up user; {@link #view()} is the SSO user JSON (tid, usr, attrs). */
    public static class User {
        public long tid;
        public String usr;
        public String pwd;
        public List<Map<String, Object>> attrs = new ArrayList<>();

        public Map<String, Object> view() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("tid", tid);
            m.put("usr", usr);
            m.put("attrs", attrs);
            return m;
        }

        /** The a_key of the first attribute of type ROLE, or null. */
        public String role() {
            for (Map<String, Object> a : attrs) {
                if ("ROLE".equals(a.get("type"))) return (String) a.get("a_key");
            }
            return null;
        }
    }

    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static StandInServer running;

    private final HttpServer http;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, User> tokens = new ConcurrentHashMap<>();
    private final AtomicLong nextTid = new AtomicLong(1);

    /** Starts the server once per JVM; later calls return the running one. */
    public static synchronized StandInServer start() {
        if (running != null) return running;
        StandInServer s = new StandInServer(Integer.getInteger("standin.port", 18080));
        for (Area a : new Area[] { new SsoApi(), new MallApi(), new ImApi(), new ImGrpApi(), new RcpApi(), new VersionApi(), new DmsApi() }) {
            a.register(s);
        }
        s.http.start();
        running = s;
        return s;
    }

    public static synchronized void stop() {
        if (running == null) return;
        running.http.stop(0);
        running = null;
    }

    public static void main(String[] args) {
        StandInServer s = start();
        System.out.println("stand-in server on http://127.0.0.1:" + s.port() + "/");
    }

    private StandInServer(int port) {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/users.json")) {
            List<User> seed = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<List<User>>() { }.getType());
            for (User u : seed) {
                users.put(u.usr, u);
                nextTid.set(Math.max(nextTid.get(), u.tid + 1));
            }
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::dispatch);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Routes a path; a path ending in "/" also takes every path below it that has no route of its own. */
    public void route(String path, Handler h) {
        routes.put(path, h);
    }

    // ---- users and tokens ----

    public User user(String usr) {
        return usr == null ? null : users.get(usr);
    }

    /** Adds a user, or returns null when the account exists. */
    public synchronized User addUser(String usr, String pwd) {
        if (users.containsKey(usr)) return null;
        User u = new User();
        u.tid = nextTid.getAndIncrement();
        u.usr = usr;
        u.pwd = pwd;
        users.put(usr, u);
        return u;
    }

    public long newTid() {
        return nextTid.getAndIncrement();
    }

    public String issueToken(User u) {
        String tok = UUID.randomUUID().toString().replace("-", "");
        tokens.put(tok, u);
        return tok;
    }

    /** The user of a live token, or null. */
    public User userOf(String token) {
        return token == null ? null : tokens.get(token);
    }

    public void forgetToken(String token) {
        if (token != null) tokens.remove(token);
    }

    // ---- requests ----

    private void dispatch(HttpExchange ex) throws IOException {
        Req r = new Req(ex);
        try {
            Handler h = routes.get(r.path);
            for (String p = r.path; h == null && p.length() > 1; ) {
                p = p.substring(0, p.lastIndexOf('/', p.length() - 2) + 1);
                h = routes.get(p);
            }
            if (h == null) {
                r.status = 404;
                r.fail(404, "no such endpoint: " + r.path);
            } else {
                h.handle(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r.status = 500;
            r.fail(500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** One request: its path (double slashes folded), its params (query string and url-encoded body). */
    public static class Req {
        public final HttpExchange ex;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        int status = 200;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            parse(ex.getRequestURI().getRawQuery(), params);
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (!"GET".equals(ex.getRequestMethod()) && (ct == null || ct.startsWith("application/x-www-form-urlencoded"))) {
                parse(new String(readBody(), StandardCharsets.UTF_8), params);
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        public String token() {
            return params.get("token");
        }

        public byte[] readBody() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(out);
            return out.toByteArray();
        }

        /** Answers {"code":0,"data":data}. */
        public void ok(Object data) throws IOException {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("code", 0);
            m.put("data", data);
            json(m);
        }

        /** Answers {"code":code,"msg":msg}. */
        public void fail(int code, String msg) throws IOException {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("code", code);
            m.put("msg", msg);
            json(m);
        }

        public void json(Object o) throws IOException {
            byte[] b = GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        }
    }

    static void parse(String s, Map<String, String> into) {
        if (s == null) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            into.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
