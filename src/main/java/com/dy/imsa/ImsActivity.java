/*
 * Demo screen whose button handlers drive the IM client: starting the service, opening the message
 * list, logging in, calling a waiter, starting a chat and posting a test notification. Login takes
 * two steps. onClkLogin fetches a token over HTTP, then login hands it to the running ImSrv
 * instance. The result reaches the user only through toasts in the service callback.
 */
package com.dy.imsa;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Toast;

import com.dy.imsa.bean.Rinfo;
import com.dy.imsa.msl.IM;
import com.dy.imsa.srv.ImSrv;
import com.dy.imsa.srv.cb.CBack;
import com.dy.sso.config.Config;

import java.util.Map;

import org.cny.awf.net.http.Args;
import org.cny.awf.net.http.CBase;
import org.cny.awf.net.http.H;
import org.cny.awf.net.http.HResp;
import org.cny.awf.net.http.cres.CRes;

public class ImsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ims);
	}

	public void ssss(View v) {
		System.err.println("----->");
	}

	public void onClkStart(View v) {
		startService(new Intent(this, ImSrv.CLS));
	}

	public void onClkMsl(View v) {
		startActivity(new Intent(this, MslActivity.class));
	}

	/**
	 * Passes the token to ImSrv.SRV.doUsrLi only when the static service instance exists and
	 * Srvs().isUsrLi() is true. Otherwise it shows a short toast and returns, so a click made
	 * before the service is ready is dropped rather than queued.
	 */
	private void login(String tk) {
		if (ImSrv.SRV == null || !ImSrv.SRV.Srvs().isUsrLi()) {
			Toast.makeText(this, "初始化中", Toast.LENGTH_SHORT).show();
			return;
		}
		ImSrv.SRV.doUsrLi(tk, new CBack<Rinfo>() {

			@Override
			public void done(Rinfo data, Exception err) {
				if (err == null) {
					Toast.makeText(ImsActivity.this, "登录成功", Toast.LENGTH_SHORT)
					     .show();
				} else {
					Toast.makeText(ImsActivity.this, "登录失败", Toast.LENGTH_SHORT)
					     .show();
					err.printStackTrace();
				}
			}
		});
		// Shown right after the request is issued, so it normally appears before the callback's
		// success or failure toast.
		Toast.makeText(this, "登录中...", Toast.LENGTH_SHORT).show();
	}

	public void onClkLogin(View v) {
		// Sends the fixed test credentials to Config.LoginAddr(). On success the "token" entry of
		// the response map goes to login. A missing token entry would make toString() throw inside
		// the callback. Errors are only printed.
		H.doGet(Config.LoginAddr(),
		        Args.A("usr", "testing").A("pwd", "<password>"),
		        new CRes.HResMapCallback() {

			        @Override
			        public void onSuccess(CBase c, HResp res,
			                CRes<Map<String, Object>> data)
			                        throws Exception {
				        login(data.data.get("token").toString());
			        }

			        @Override
			        public void onError(CBase c,
			                CRes<Map<String, Object>> cache, Throwable err)
			                        throws Exception {
				        err.printStackTrace();
			        }
		        });

	}

	public void onClkWaiter(View v) {

		// IM.callWaiter returns a message string, and an empty one means there is nothing to show.
		String msg = IM.callWaiter(this);
		if (!msg.isEmpty())
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

	}

	public void onClkChat(View v) {

		// Opens a chat with the fixed id 2.
		String msg = IM.startChat(this, 2l);
		if (!msg.isEmpty())
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

	}

	public void onClkNotify(View v) {
		NotificationCompat.Builder ncb = new NotificationCompat.Builder(
		        this);
		Bitmap btm = BitmapFactory.decodeResource(this.getResources(),
		        R.drawable.ic_launcher);
		ncb.setSmallIcon(R.drawable.ic_launcher)
		   .setLargeIcon(btm)
		   .setContentTitle("dsfsdf")
		   .setContentText("sfsdfsds")
		   .setTicker("New message")
		   .setNumber(12)
		   .setLargeIcon(btm)
		   .setAutoCancel(true);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The tag "IMC" and id 10 are constant, so each click replaces the previous notification
		// instead of adding another. setAutoCancel removes it when tapped.
		mNotificationManager.notify("IMC", 10, ncb.build());
	}
}
