// Stand-in for the app's SSO server and user centre: login, addUser, auth, logout, anonymousLogin.
package standin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.StandInServer.Req;
import standin.StandInServer.User;

public class SsoApi implements StandInServer.Area {

    private StandInServer srv;

    @Override
    public void register(StandInServer srv) {
        this.srv = srv;
        srv.route("/sso/api/login", this::login);
        srv.route("/ucenter/api/addUser", this::addUser);
        srv.route("/sso/api/auth", this::auth);
        srv.route("/sso/api/logout", this::logout);
        srv.route("/sso/api/anonymousLogin", this::anonymousLogin);
    }

    /** {"token":..., "usr":{tid, usr, attrs}} */
    static Map<String, Object> session(String token, User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("token", token);
        m.put("usr", u.view());
        return m;
    }

    void login(Req r) throws IOException {
        User u = srv.user(r.param("usr"));
        if (u == null || !u.pwd.equals(r.param("pwd"))) {
            r.fail(1, "用户名或密码错误");
            return;
        }
        r.ok(session(srv.issueToken(u), u));
    }

    void addUser(Req r) throws IOException {
        String usr = r.param("usr"), pwd = r.param("pwd");
        if (usr == null || usr.isEmpty() || pwd == null || pwd.isEmpty()) {
            r.fail(1, "用户名和密码不能为空");
            return;
        }
        User u = srv.addUser(usr, pwd);
        if (u == null) {
            r.fail(2, "该账号已被注册");
            return;
        }
        r.ex.getResponseHeaders().add("Set-Cookie", "token=" + srv.issueToken(u) + "; Path=/");
        r.ok(u.view());
    }

    void auth(Req r) throws IOException {
        User u = srv.userOf(r.token());
        if (u == null) {
            r.fail(301, "登录已失效，请重新登录");
            return;
        }
        r.ok(session(r.token(), u));
    }

    void logout(Req r) throws IOException {
        srv.forgetToken(r.token());
        r.ok(null);
    }

    void anonymousLogin(Req r) throws IOException {
        User u = new User();
        u.tid = srv.newTid();
        u.usr = "anon-" + u.tid;
        r.ok(session(srv.issueToken(u), u));
    }
}
