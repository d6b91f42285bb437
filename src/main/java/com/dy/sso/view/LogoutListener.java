/*
 * Abstract callback that receives a result string when logout completes.
 */
package com.dy.sso.view;

public abstract class LogoutListener {

    /**退出成功处理回调
     *
     */
    public abstract  void onLogout(String ret);
}
