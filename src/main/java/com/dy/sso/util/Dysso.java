package com.dy.sso.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dy.db.DataHelper;
import com.dy.db.UserInfo;
import com.dy.sso.activity.LoginActivity;
import com.dy.sso.bean.SSOHTTP;
import com.dy.sso.bean.SsoDataUsr;
import com.dy.sso.config.Config;
import com.dy.sso.view.LogoutListener;
import com.dy.sso.view.SSOListener;
import com.dy.sso.view.TokenValidListener;
import com.google.gson.Gson;

import org.cny.awf.net.http.CBase;
import org.cny.awf.net.http.H;
import org.cny.awf.net.http.HCallback;
import org.cny.awf.net.http.HResp;
import org.json.JSONObject;

/**
 * The sign-on client: keeps the signed-in token and user (stored through DataHelper), opens the
 * sign-in screen and talks to the SSO server.
 */
public class Dysso {
    /** True while the sign-in screen is up. */
    public static boolean isShowing;

    private static Dysso instance;
    private static String token;
    private static SsoDataUsr usr;
    private static SSOListener listener;

    private final Context app;
    private final DataHelper dataHelper;

    private Dysso(Context app) {
        this.app = app;
        dataHelper = new DataHelper(app);
        UserInfo u = dataHelper.getUserInfo();
        token = u == null ? null : u.getToken();
        usr = u == null ? null : new Gson().fromJson(u.getAttrs(), SsoDataUsr.class);
    }

    /** The client of the application of ctx, with the session stored on the device. */
    public static synchronized Dysso createInstance(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (instance == null || instance.app != app) {
            instance = new Dysso(app);
        }
        return instance;
    }

    private static void load() {
        if (H.CTX != null) {
            createInstance(H.CTX);
        }
    }

    public static String getToken() {
        load();
        return token;
    }

    public static SsoDataUsr getUsrDataObj() {
        load();
        return usr;
    }

    /** Called by the sign-in screens on success: keeps the session and tells the waiting listener. */
    public static void HandleListener(SSOHTTP http) {
        token = http.getToken();
        usr = http.getUsr();
        SSOListener l = listener;
        listener = null;
        if (l != null) {
            l.onComplete(http);
        }
    }

    public boolean isSessionValid() {
        return token != null && token.length() > 0;
    }

    public void login(Context ctx, SSOListener l) {
        listener = l;
        if (isShowing) {
            return;
        }
        isShowing = true;
        Intent i = new Intent(ctx, LoginActivity.class);
        if (!(ctx instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(i);
    }

    /** Opens the sign-in screen from a context that is no Activity, e.g. a service. */
    public void loginNoActivity(Context ctx, SSOListener l) {
        login(ctx.getApplicationContext(), l);
    }

    /** Asks the server whether the token is still valid. */
    public void checkToken(final TokenValidListener l) {
        if (!isSessionValid()) {
            l.notOk();
            return;
        }
        H.doGet(Config.AuthAddr() + "?token=" + token, new HCallback.HCacheCallback() {
            @Override
            public void onSuccess(CBase c, HResp res, String data) throws Exception {
                if (new JSONObject(data).getInt("code") == 0) {
                    l.isOk();
                } else {
                    l.notOk();
                }
            }

            @Override
            public void onError(CBase c, String cache, Throwable err) throws Exception {
                l.notOk();
            }
        });
    }

    public void deleteToken() {
        token = null;
        usr = null;
        dataHelper.delUserInfo();
    }

    /** Signs out on the server and on the device. */
    public void logout(final LogoutListener l) {
        String t = token;
        deleteToken();
        H.doGet(Config.LogoutAddr() + "?token=" + t, new HCallback.HCacheCallback() {
            @Override
            public void onSuccess(CBase c, HResp res, String data) throws Exception {
                l.onLogout(data);
            }

            @Override
            public void onError(CBase c, String cache, Throwable err) throws Exception {
                l.onLogout(null);
            }
        });
    }
}
