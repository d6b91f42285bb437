package com.dy.prta;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dy.prta.im.ImSrv;

import org.cny.awf.base.BaseApp;
import org.cny.awf.net.http.H;

/**
 * The app's Application: sets H.CTX and takes the server addresses from the application
 * meta-data, as com.dy.sso.config.Config takes "sso". Each address ends with "/".
 */
public class PrtApp extends BaseApp {
    public static String MallHost;
    public static String RcpHost;
    public static String DmsHost;

    @Override
    public void onCreate() {
        super.onCreate();
        H.CTX = this;
        try {
            Bundle meta = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            MallHost = meta.getString("MallHost");
            RcpHost = meta.getString("RcpHost");
            DmsHost = meta.getString("DmsHost");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ImSrv.init(this);
    }
}
