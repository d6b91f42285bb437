package com.dy.db;

/**
 * The signed-in user as stored on the device: its id, token and the user JSON.
 */
public class UserInfo {
    private long userId;
    private String token;
    private String attrs;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAttrs() {
        return attrs;
    }

    public void setAttrs(String attrs) {
        this.attrs = attrs;
    }
}
