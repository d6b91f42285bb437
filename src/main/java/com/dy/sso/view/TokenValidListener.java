/*
 * Abstract callback pair telling whether a token check passed or failed.
 */
package com.dy.sso.view;

public abstract class TokenValidListener {
    public abstract void isOk();
    public abstract void notOk();
}
