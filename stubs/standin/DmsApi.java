// Stand-in for the discussion server (the app's DmsHost, under /dms/): the friend circle's topics,
// paged newest first with their first comments, adding topics and comments for the token's user,
// deleting one's own, and a topic's comment list. Seeded from standin/dms.json on the classpath.
package standin;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Req;
import standin.StandInServer.User;

public class DmsApi implements StandInServer.Area {

    /** A topic or a comment as stored; the JSON the app reads is built from it. */
    static class Post {
        String tid, uid, uname, name, msg, time;
        Map<String, String> attrs;
        List<Post> comments = new ArrayList<>();
    }

    /** Topics, oldest first. */
    private final List<Post> topics = new ArrayList<>();
    private StandInServer srv;

    @Override
    public void register(StandInServer srv) {
        this.srv = srv;
        try (InputStream in = DmsApi.class.getResourceAsStream("/standin/dms.json")) {
            List<Map<String, Object>> seed = StandInServer.GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<List<Map<String, Object>>>() { }.getType());
            for (Map<String, Object> t : seed) {
                Post p = post(srv.user((String) t.get("uname")), null, (String) t.get("msg"));
                p.name = (String) t.get("name");
                p.time = (String) t.get("time");
                topics.add(p);
                for (Object o : (List<?>) t.get("comments")) {
                    Map<?, ?> c = (Map<?, ?>) o;
                    Post cp = post(srv.user((String) c.get("uName")), null, (String) c.get("msg"));
                    @SuppressWarnings("unchecked")
                    Map<String, String> attrs = (Map<String, String>) c.get("attrs");
                    cp.attrs = attrs;
                    p.comments.add(cp);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        srv.route("/dms/listTopic", this::listTopic);
        srv.route("/dms/usr/addTopic", this::addTopic);
        srv.route("/dms/usr/addComment", this::addComment);
        srv.route("/dms/usr/deleteTopic", this::deleteTopic);
        srv.route("/dms/usr/deleteComment", this::deleteComment);
        srv.route("/dms/listComment", this::listComment);
    }

    private Post post(User u, String name, String msg) {
        Post p = new Post();
        p.tid = String.valueOf(srv.newTid());
        p.uid = String.valueOf(u.tid);
        p.uname = u.usr;
        p.name = name;
        p.msg = msg;
        p.time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        return p;
    }

    private static int intParam(Req r, String name, int def) {
        String v = r.param(name);
        return v == null || v.isEmpty() ? def : Integer.parseInt(v);
    }

    private static Map<String, Object> comment(Post c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("tid", c.tid);
        m.put("uid", c.uid);
        m.put("uName", c.uname);
        m.put("msg", c.msg);
        m.put("time", c.time);
        if (c.attrs != null) m.put("attrs", c.attrs);
        return m;
    }

    private static <T> Map<String, Object> page(List<T> all, int pageNo, int pageSize) {
        int from = Math.min(all.size(), Math.max(0, (pageNo - 1) * pageSize));
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("list", new ArrayList<>(all.subList(from, Math.min(all.size(), from + pageSize))));
        page.put("pageSize", pageSize);
        page.put("pageNo", pageNo);
        page.put("total", all.size());
        return page;
    }

    /** E25: a page of topics, newest first, each with its first `commenets` comments and its floor count. */
    synchronized void listTopic(Req r) throws IOException {
        int first = intParam(r, "commenets", 5), floors = 0;
        List<Map<String, Object>> all = new ArrayList<>();
        for (Post t : topics) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("tid", t.tid);
            m.put("uid", t.uid);
            m.put("uname", t.uname);
            m.put("name", t.name);
            m.put("msg", t.msg);
            m.put("time", t.time);
            m.put("floorsCount", t.comments.size() + 1);
            List<Map<String, Object>> cs = new ArrayList<>();
            for (Post c : t.comments.subList(0, Math.min(first, t.comments.size()))) cs.add(comment(c));
            m.put("comments", cs);
            all.add(m);
            floors += t.comments.size() + 1;
        }
        Collections.reverse(all);
        Map<String, Object> page = page(all, intParam(r, "pageNo", 1), intParam(r, "pageSize", 10));
        page.put("totalFloors", floors);
        r.ok(page);
    }

    private User signedIn(Req r) throws IOException {
        User u = srv.userOf(r.token());
        if (u == null) r.fail(301, "登录已失效，请重新登录");
        return u;
    }

    private Post topic(String tid) {
        for (Post t : topics) if (t.tid.equals(tid)) return t;
        return null;
    }

    /** E27: a new topic of the token's user; answers its tid. */
    synchronized void addTopic(Req r) throws IOException {
        User u = signedIn(r);
        if (u == null) return;
        String msg = r.param("msg");
        if (msg == null || msg.isEmpty()) {
            r.fail(1, "内容不能为空");
            return;
        }
        Post t = post(u, r.param("name"), msg);
        topics.add(t);
        r.ok(t.tid);
    }

    /** E28: a comment of the token's user on topicId; a reply carries attrs {receiverUid, receiverName}. */
    synchronized void addComment(Req r) throws IOException {
        User u = signedIn(r);
        if (u == null) return;
        Post t = topic(r.param("topicId"));
        String msg = r.param("msg");
        if (t == null || msg == null || msg.isEmpty()) {
            r.fail(2, t == null ? "主题不存在" : "内容不能为空");
            return;
        }
        Post c = post(u, null, msg);
        if (r.param("attrs") != null) {
            c.attrs = StandInServer.GSON.fromJson(r.param("attrs"), new TypeToken<Map<String, String>>() { }.getType());
        }
        t.comments.add(c);
        r.ok(c.tid);
    }

    /** E30: deletes a topic of the token's user. */
    synchronized void deleteTopic(Req r) throws IOException {
        User u = signedIn(r);
        if (u == null) return;
        Post t = topic(r.param("tid"));
        if (t == null || !t.uname.equals(u.usr)) {
            r.fail(3, "只能删除自己的主题");
            return;
        }
        topics.remove(t);
        r.ok(t.tid);
    }

    /** E29: deletes a comment of the token's user. */
    synchronized void deleteComment(Req r) throws IOException {
        User u = signedIn(r);
        if (u == null) return;
        for (Post t : topics) {
            for (Post c : t.comments) {
                if (c.tid.equals(r.param("tid")) && c.uname.equals(u.usr)) {
                    t.comments.remove(c);
                    r.ok(c.tid);
                    return;
                }
            }
        }
        r.fail(3, "只能删除自己的评论");
    }

    /** E26: a page of a topic's comments, oldest first (order=DESC: newest first). */
    synchronized void listComment(Req r) throws IOException {
        Post t = topic(r.param("topicId"));
        if (t == null) {
            r.fail(2, "主题不存在");
            return;
        }
        List<Map<String, Object>> all = new ArrayList<>();
        for (Post c : t.comments) all.add(comment(c));
        if ("DESC".equals(r.param("order"))) Collections.reverse(all);
        r.ok(page(all, intParam(r, "pageNo", 1), intParam(r, "pageSize", 10)));
    }
}
