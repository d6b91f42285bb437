/*
 * Application object that publishes itself through the static IMS field and sets the HTTP context
 * H.CTX when created. It also offers blocking HTTP helpers for login, user info, chat groups and
 * the doPcm call. Each helper runs SyncH.doGet with a callback that stores the result or error in
 * final Obj holders. It then reads them right after the call. A transport error is rethrown as
 * RuntimeException, a nonzero response code becomes a RuntimeException with the server message,
 * and otherwise the data is returned. startIms dereferences IMS, so it depends on onCreate having
 * run first.
 */
package com.dy.imsa;

import android.content.Intent;

import com.dy.imsa.bean.Rinfo;
import com.dy.imsa.srv.ImSrv;
import com.dy.imsa.srv.cb.UsrLiCBack;

import java.util.List;
import java.util.Map;

import org.cny.awf.base.BaseApp;
import org.cny.awf.net.http.Args;
import org.cny.awf.net.http.CBase;
import org.cny.awf.net.http.H;
import org.cny.awf.net.http.HResp;
import org.cny.awf.net.http.Obj;
import org.cny.awf.net.http.SyncH;
import org.cny.awf.net.http.cres.CRes;
import org.cny.awf.util.Util;

public class ImsApp extends BaseApp {

    public static ImsApp IMS;

    /**
     * Endpoint constants. The helpers below take their url as a parameter and do not read these
     * fields themselves.
     */
    public static final String sso = "http://192.168.2.57:7700/sso/api/login";
    public static final String rinfo = "http://192.168.2.57:9903/usr/api/listRinfo";
    public static final String addg = "http://192.168.2.57:9801/usr/add-chat-grp";
    public static final String pcm = "http://192.168.2.57:9903/usr/api/doPcm";

    @Override
    public void onCreate() {
        H.CTX = this;
        IMS = this;
    }

    public static void startIms() {
        IMS.startService(new Intent(IMS, ImSrv.class));
    }


    public static String login(String url, String usr, String pwd) {
        // Obj holders are used because the anonymous callback cannot assign local variables. The
        // checks after doGet assume a callback has already filled one of them.
        final Obj<CRes<Map<String, Object>>> val = new Obj<>();
        final Obj<Throwable> terr = new Obj<>();

        SyncH.doGet(url, Args.A("usr", usr).A("pwd", pwd), new CRes.HResMapCallback() {
            @Override
            public void onSuccess(CBase c, HResp res, CRes<Map<String, Object>> data) throws Exception {
                val.val = data;
            }

            @Override
            public void onError(CBase c, CRes<Map<String, Object>> cache, Throwable err) throws Exception {
                terr.val = err;
            }
        });
        if (terr.val != null) {
            throw new RuntimeException(terr.val);
        }
        // Reached only when no error was recorded. It reads val.val, which the success callback
        // set.
        if (val.val.code != 0) {
            throw new RuntimeException(val.val.msg);
        }
        return ((Map) val.val.data).get("token").toString();
    }


    public static UsrLiCBack login2(String url, String usr, String pwd) {
        // UsrLiCBack collects err, code and msg itself, so no separate holders are needed. The
        // callback object is returned as the result.
        UsrLiCBack cb = new UsrLiCBack();
        SyncH.doGet(url, Args.A("usr", usr).A("pwd", pwd), cb);
        if (cb.err != null) {
            throw new RuntimeException(cb.err);
        }
        if (cb.code != 0) {
            throw new RuntimeException(cb.msg);
        }
        return cb;
    }

    public static Rinfo rinfo(String url, String token, String r) {
        final Obj<CRes<List<Rinfo>>> val = new Obj<>();
        final Obj<Throwable> terr = new Obj<>();
        Args.V args;
        // A non-empty token asks for the caller's own record (self=1 plus token). Otherwise the
        // record is looked up by r, sent as "tr".
        if (Util.isNoEmpty(token)) {
            args = Args.A("self", "1").A("token", token);
        } else {
            args = Args.A("tr", r);
        }

        SyncH.doGet(url, args, new CRes.HResCallbackL<Rinfo>(Rinfo.class) {
            @Override
            public void onError(CBase c, CRes<List<Rinfo>> cache, Throwable err) throws Exception {
                terr.val = err;
            }

            @Override
            public void onSuccess(CBase c, HResp res, CRes<List<Rinfo>> data) throws Exception {
                val.val = data;
            }
        });
        if (terr.val != null) {
            throw new RuntimeException(terr.val);
        }
        if (val.val.code != 0) {
            // This helper reports dmsg from the response, while the others report msg.
            throw new RuntimeException(val.val.dmsg);
        }
        // Only the first record of the returned list is used. An empty list makes get(0) throw
        // IndexOutOfBoundsException.
        return val.val.data.get(0);
    }

    public static String addChatGrp(String url, String token, String uids) {

        final Obj<CRes<String>> val = new Obj<>();
        final Obj<Throwable> terr = new Obj<>();


        // Sends operation m=C and type USR_GRP with uids passed through as one string. The
        // returned data string is handed back unchanged.
        SyncH.doGet(url, Args.A("token", token).A("m", "C").A("uids", uids).A("type", "USR_GRP"), new CRes.HResStrCallback() {
            @Override
            public void onError(CBase c, CRes<String> cache, Throwable err) throws Exception {
                terr.val = err;
            }

            @Override
            public void onSuccess(CBase c, HResp res, CRes<String> data) throws Exception {
                val.val = data;
            }
        });
        if (terr.val != null) {
            throw new RuntimeException(terr.val);
        }
        if (val.val.code != 0) {
            throw new RuntimeException(val.val.msg);
        }
        return val.val.data;
    }

    public static void doPcm(String url, String token, String s, String r, int t, String c) {

        final Obj<CRes<String>> val = new Obj<>();
        final Obj<Throwable> terr = new Obj<>();


        // The argument list is built before the callback exists, so the callbacks' CBase parameter
        // named c does not affect the c value sent here. Success returns nothing, and failure
        // surfaces only as an exception.
        SyncH.doGet(url, Args.A("token", token).A("m", "C").A("r", r).A("s", s).A("t", t).A("c", c)
                , new CRes.HResStrCallback() {
            @Override
            public void onError(CBase c, CRes<String> cache, Throwable err) throws Exception {
                terr.val = err;
            }

            @Override
            public void onSuccess(CBase c, HResp res, CRes<String> data) throws Exception {
                val.val = data;
            }
        });
        if (terr.val != null) {
            throw new RuntimeException(terr.val);
        }
        if (val.val.code != 0) {
            throw new RuntimeException(val.val.msg);
        }
    }
}
