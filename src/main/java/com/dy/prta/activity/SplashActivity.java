/*
 * Launch screen that waits briefly, checks for an app update and then routes the user onward. Once
 * the update check calls back, a first run goes to GuideActivity and marks the guide as shown.
 * Later runs go through checkLogin to MainActivity, logging in first if the SSO session is
 * invalid.
 */
package com.dy.prta.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dy.prta.R;
import com.dy.prta.util.SettingUtil;
import com.dy.prta.util.ThreadPoolUtils;
import com.dy.prta.util.UpdateVerUtil;
import com.dy.sso.bean.SSOHTTP;
import com.dy.sso.util.Dysso;
import com.dy.sso.view.SSOListener;

public class SplashActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		ThreadPoolUtils.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// 控制欢迎界面停留的时间
					Thread.sleep(1000);
					// The one-second pause runs on a pool thread so the splash layout stays on
					// screen without blocking the UI thread; checkUpdate is then called from that
					// thread.
					checkUpdate();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 检查更新
	 */
	private void checkUpdate() {
		int versionCode = UpdateVerUtil.getVerCode(this);
		UpdateVerUtil updateVerUtil = new UpdateVerUtil();
		updateVerUtil.setCbInterface(new UpdateVerUtil.UpdateVerCBInterface() {
			@Override
			public void CallBack(Activity context) {
				boolean isPlayed = SettingUtil.get(SplashActivity.this,
						"function_scroller_played", false);
				if (!isPlayed) {
					startActivity(new Intent(SplashActivity.this,
							GuideActivity.class));
					// Set right after starting the guide, so later launches skip it and go to
					// checkLogin.
					SettingUtil.set(SplashActivity.this,
							"function_scroller_played", true);
				} else {
					checkLogin();
				}
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				// context is the activity handed back by the update utility, finished once routing
				// has started.
				context.finish();
			}
		});
		updateVerUtil.checkVerFromServer(versionCode, "", this);
	}

	/**
	 * 检测当前的用户是否登陆
	 */
	private void checkLogin() {
		// 登陆
		final Dysso sso = Dysso.createInstance(this);
		if (!sso.isSessionValid()) {
			sso.login(this, new SSOListener() {
				// Only a completed login continues to MainActivity; a cancelled login does nothing
				// here.
				@Override
				public void onComplete(SSOHTTP data) {
					startActivity(new Intent(SplashActivity.this,MainActivity.class));
					finish();
				}
				@Override
				public void onCancel() {
				}
			});
		} else {
			startActivity(new Intent(SplashActivity.this,MainActivity.class));
			finish();
		}
	}
}
