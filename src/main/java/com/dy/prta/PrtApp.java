package com.dy.prta;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dy.prta.im.ImSrv;

import org.cny.awf.base.BaseApp;
import org.cny.awf.net.http.H;

/**
 * The app's Application: sets H.CTX and takes the server addresses from the application
 * meta-data, as com.dy.sso.config.Config takes "sso". Each address ends with "/". The meta-data
 * also name the IM ids of the three notice accounts and the address of the version file.
 */
public class PrtApp extends BaseApp {
    public static String MallHost;
    public static String RcpHost;
    public static String DmsHost;
    public static String homeWorkNotify;
    public static String classNotify;
    public static String schoolNotify;
    public static String VersionURL;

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
            homeWorkNotify = meta.getString("homeWorkNotify");
            classNotify = meta.getString("classNotify");
            schoolNotify = meta.getString("schoolNotify");
            VersionURL = meta.getString("VersionURL");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ImSrv.init(this);
    }
}
