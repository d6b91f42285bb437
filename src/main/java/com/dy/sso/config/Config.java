/*
 * Builds the sign-on API endpoints by appending fixed paths to a server base address. getSrvAddr
 * returns the cached SERVER_ADDR, or else reads the app's "sso" manifest meta-data through H.CTX
 * and caches it. Each address method calls getSrvAddr on every use.
 */
package com.dy.sso.config;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import org.cny.awf.net.http.H;

public class Config {
public static String SERVER_ADDR = "";
    public static String LoginAddr(){
        return getSrvAddr()+"sso/api/login";
    }

    /**注册地址
     */
    public static String RegAddr(){
        return getSrvAddr()+"ucenter/api/addUser";
    }

    /**验证用地址
     */
    public static String AuthAddr(){
        return getSrvAddr()+"sso/api/auth";
    }

    /**退出登录地址
     */
    public static String LogoutAddr(){
        return getSrvAddr()+"sso/api/logout";
    }

    /**服务器地址，未设置时从应用 meta-data 的 "sso" 项读取并缓存
     */
    public static String getSrvAddr(){
        String server="";
        // A cached value is used only if it is longer than one character.
        if(SERVER_ADDR.length()>1){
            return SERVER_ADDR;
        }else{
            try {
                ApplicationInfo appInfo = H.CTX.getPackageManager()
                        .getApplicationInfo(H.CTX.getPackageName(),
                                PackageManager.GET_META_DATA);
                server = appInfo.metaData.getString("sso");
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // If the entry is missing, a toast is shown and an empty string is returned without
        // caching, so later calls try again.
        if((server==null)|| ("".equals(server))){
            Toast.makeText(H.CTX,"请配置服务器地址",Toast.LENGTH_SHORT).show();
            return "";
        }else {
            SERVER_ADDR=server;
        }
        return server;
    }
}
