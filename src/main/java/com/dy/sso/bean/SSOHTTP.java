/*
 * Pairs the session token with the registered user's data, so that registration can hand both
 * together to Dysso.HandleListener.
 */
package com.dy.sso.bean;

public class SSOHTTP {
    public String token;
    public SsoDataUsr usr;

    public SSOHTTP() {
    }

    public SsoDataUsr getUsr() {
        return usr;
    }

    public void setUsr(SsoDataUsr usr) {
        this.usr = usr;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

}
