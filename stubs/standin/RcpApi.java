// Stand-in for the app's rcp server (RcpHost = /rcp/), its organisation and notice service: E22
// usr/org/get-org-list (the organisation tree from standin/org.json, children by pid) and E23
// usr/org/notify, which sends the notice as an IM message through the IM stand-in (ImServer) from
// the notice account of its kind to every member of the chosen groups who holds a chosen role.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import standin.StandInServer.Req;
import standin.StandInServer.User;

public class RcpApi implements StandInServer.Area {

    /** One unit of the organisation tree; a root has no pid. */
    static class Org {
        String id, pid, name;
    }

    /** A notice account: the IM sender of one kind of notice. */
    static class Notifier {
        long tid;
        String usr, name;
    }

    /** org.json: the tree, the accounts that belong to each unit, the notice accounts. */
    static class Seed {
        List<Org> orgs;
        Map<String, List<String>> members;
        List<Notifier> notifiers;
    }

    private StandInServer srv;
    private ImServer im;
    private Seed seed;

    @Override
    public void register(StandInServer srv) {
        this.srv = srv;
        try (InputStream in = RcpApi.class.getResourceAsStream("/standin/org.json")) {
            seed = StandInServer.GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        for (Notifier n : seed.notifiers) {
            User u = srv.user(n.usr);
            if (u == null) u = srv.addUser(n.usr, UUID.randomUUID().toString());
            u.tid = n.tid;
            u.attrs.add(Map.of("a_key", "realName", "a_name", "姓名", "s_val", n.name, "type", "INFO"));
        }
        im = ImServer.start(srv);
        // the notice accounts are chat partners too (IM.startChat with their ids)
        for (Notifier n : seed.notifiers) im.known.put(n.tid, srv.user(n.usr));
        srv.route("/rcp/usr/org/get-org-list", this::orgList);
        srv.route("/rcp/usr/org/notify", this::notify);
    }

    void orgList(Req r) throws IOException {
        if (srv.userOf(r.token()) == null) {
            r.fail(301, "登录已失效，请重新登录");
            return;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Org o : seed.orgs) {
            if (Objects.equals(o.pid, r.param("pid"))) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", o.id);
                m.put("name", o.name);
                list.add(m);
            }
        }
        r.ok(list);
    }

    void notify(Req r) throws IOException {
        User sender = srv.userOf(r.token());
        if (sender == null) {
            r.fail(301, "登录已失效，请重新登录");
            return;
        }
        String title = r.param("title"), content = r.param("content"), type = r.param("type");
        List<String> roles = Arrays.asList(String.valueOf(r.param("roles")).split("\\|"));
        if (title == null || title.isEmpty() || content == null || content.isEmpty() || r.param("gids") == null
                || r.param("gids").isEmpty() || !("101".equals(type) || "102".equals(type))) {
            r.fail(1, "参数错误");
            return;
        }
        List<String> names = new ArrayList<>();
        Set<String> accounts = new LinkedHashSet<>();
        for (String gid : r.param("gids").split("\\|")) {
            Org o = org(gid);
            if (o == null) {
                r.fail(2, "没有这个组织：" + gid);
                return;
            }
            names.add(o.name);
            members(gid, accounts);
        }
        List<String> to = new ArrayList<>();
        for (String a : accounts) {
            User u = srv.user(a);
            if (u != null && roles.contains(u.role())) to.add("U-" + u.tid);
        }
        // homework (102) comes from homeWorkNotify; a notice (101) for teachers or admins is a school
        // notice, one for students and parents only a class notice
        String from = "102".equals(type) ? "homeWorkNotify"
                : roles.contains("teacher") || roles.contains("admin") ? "schoolNotify" : "classNotify";
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("title", title);
        c.put("content", content);
        c.put("teacherName", realName(sender));
        c.put("gidsName", String.join(",", names));
        String err = im.send("U-" + srv.user(from).tid, to.toArray(new String[0]), Integer.parseInt(type),
                StandInServer.GSON.toJson(c));
        if (err != null) {
            r.fail(3, err);
            return;
        }
        r.ok("success");
    }

    private Org org(String id) {
        for (Org o : seed.orgs) {
            if (o.id.equals(id)) return o;
        }
        return null;
    }

    /** Adds the accounts of a unit and of every unit below it. */
    private void members(String id, Set<String> into) {
        into.addAll(seed.members.getOrDefault(id, List.of()));
        for (Org o : seed.orgs) {
            if (id.equals(o.pid)) members(o.id, into);
        }
    }

    private static String realName(User u) {
        for (Map<String, Object> a : u.attrs) {
            if ("realName".equals(a.get("a_key"))) return String.valueOf(a.get("s_val"));
        }
        return u.usr;
    }
}
