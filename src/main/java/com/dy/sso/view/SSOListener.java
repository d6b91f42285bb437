/*
 * Callback for a finished sign-on with its SSOHTTP result, or for cancellation.
 */
package com.dy.sso.view;

import com.dy.sso.bean.SSOHTTP;

public interface SSOListener {
    void onComplete(SSOHTTP token);
    void onCancel();
}
