/*
 * Checks for a newer app version and offers to install it. The static helpers read the installed
 * version code and name from the package manager. checkVerFromServer fetches JSON from the version
 * URL and compares its versionCode with the one passed in. A higher code opens a dialog whose
 * accept button opens the download link and closes the activity. Every other outcome (no newer
 * version, a request error, or declining) hands control to the registered callback, so
 * setCbInterface must be called before the response arrives for the app to go on.
 */
package com.dy.prta.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.dy.prta.config.Config;

import org.cny.awf.net.http.CBase;
import org.cny.awf.net.http.H;
import org.cny.awf.net.http.HCallback;
import org.cny.awf.net.http.HResp;
import org.json.JSONObject;

/**
 * 版本更新工具
 * 1.getVerCode getVerName 获取版本名称和版本号
 * 2.checkVerFromServer 从服务器获取最新版本号
 * 3.showUpdateVerDialog 展示更新对话框
 * 参数中需要传入一个activity
 */

public class UpdateVerUtil {
    /**
     * Optional. If it is null, the flow simply stops at any point where it would have been called.
     */
    private UpdateVerCBInterface cbInterface;
    private final static String packageName = "com.dy.prta";
    /**
     * Filled in by checkVerFromServer on success and read by UpdateApk, so the dialog must follow
     * a successful check.
     */
    private String updateApkPath = "";


    public interface UpdateVerCBInterface {
        void CallBack(Activity context);
    }

    public void setCbInterface(UpdateVerCBInterface cbInterface) {
        this.cbInterface = cbInterface;
    }

    public static int getVerCode(Context context) {
        // Returns -1 when the package is not found.
        int verCode = -1;
        try {
            verCode = context.getPackageManager().getPackageInfo(UpdateVerUtil.packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("msg", e.getMessage());
        }
        return verCode;
    }

    public static String getVerName(Context context) {
        String verName = "";
        try {
            // Returns its initial value when the package is not found.
            verName = context.getPackageManager().getPackageInfo(UpdateVerUtil.packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("msg", e.getMessage());
        }
        return verName;
    }

    public void checkVerFromServer(final int versionCode, final String versionName, final Activity context) {
        H.doGet(Config.VersionURL(), new HCallback.HCacheCallback() {
            @Override
            public void onSuccess(CBase c, HResp res, String data) throws Exception {
                JSONObject resultObj = new JSONObject(data);
                // The casts need versionCode to be a JSON integer and versionName and download to
                // be strings, otherwise the handler throws.
                Integer newVersionCode = (Integer) resultObj.get("versionCode");
                String newVersionName = (String) resultObj.get("versionName");
                updateApkPath = (String) resultObj.get("download");
                // 检查升级
                if (newVersionCode > versionCode) {
                    // Example: server code 12 against installed 11 shows the dialog; 11 or lower
                    // goes to the callback instead.
                    Log.d(getClass().getName(), "new version");
                    showUpdateVerDialog(context, newVersionName);
                } else {
                    if (null != cbInterface) {
                        cbInterface.CallBack(context);
                    }
                }
            }

            @Override
            public void onError(CBase c, String cache, Throwable err) throws Exception {
                // On failure the app carries on as if no update existed.
                Log.d(getClass().getName(), err.getMessage());
                if (null != cbInterface) {
                    cbInterface.CallBack(context);
                }
            }
        });
    }

    public void showUpdateVerDialog(final Activity context, String msg) {
        try {
            // Builds the dialog on the given activity. Any exception while building or showing it
            // is printed and swallowed, so no callback runs in that case.
            Dialog dialog = new AlertDialog.Builder(context)
                    .setTitle("软件更新")
                    .setMessage("当前最新版本" + msg + "，是否更新？")
                    .setPositiveButton("更新", new DialogInterface.OnClickListener() {

                        // Accepting hands off to UpdateApk, which does not call the callback.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 更新
                            UpdateApk(context);
                        }

                    }).setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // 暂不更新时交给回调继续处理
                            if (null != cbInterface) {
                                cbInterface.CallBack(context);
                            }
                        }
                    }).create();

            dialog.show();
        } catch (Exception e) {
            System.out.printf(e.getMessage());
        }
    }

    private void UpdateApk(Activity context) {
        // ACTION_VIEW on the download URL lets the system choose an app (typically a browser) to
        // fetch the APK; the activity is finished right after.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(updateApkPath);
        intent.setData(content_url);
        context.startActivity(intent);
        context.finish();
    }
}
