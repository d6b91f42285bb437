package com.dy.sso.bean;

import java.util.List;

/**
 * The signed-in user as the SSO server sends it: "data.usr" of the login reply, "data" of the
 * register reply.
 */
public class SsoDataUsr {
    private long tid;
    private String usr;
    private List<SsoDataUsrAttrs> attrs;

    public long getTid() {
        return tid;
    }

    public String getUsr() {
        return usr;
    }

    public List<SsoDataUsrAttrs> getAttrs() {
        return attrs;
    }
}
