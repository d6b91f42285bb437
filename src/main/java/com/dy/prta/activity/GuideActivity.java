/*
 * Shows the guide view and, when it reports a click, offers SSO login if there is no valid
 * session, then opens MainActivity.
 */
package com.dy.prta.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dy.prta.R;
import com.dy.prta.view.GuideView;
import com.dy.sso.bean.SSOHTTP;
import com.dy.sso.util.Dysso;
import com.dy.sso.view.SSOListener;

/**
 * 用户引导页
 *
 */
public class GuideActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_layout);
		GuideView guideView = (GuideView)findViewById(R.id.guide);
		guideView.setGuideClickListener(new GuideView.IOnClickListener() {
			@Override
			public void onClick() {
				Dysso dysso = Dysso.createInstance(GuideActivity.this.getApplicationContext());
				// Without a session, login starts and the main screen opens whether login
				// completes or is cancelled. With a session it opens straight away.
				if(!dysso.isSessionValid()) {
					dysso.login(GuideActivity.this, new SSOListener(){
						@Override
						public void onComplete(SSOHTTP data) {
							GotoMainActivity();
						}

						@Override
						public void onCancel() {
							GotoMainActivity();
						}
					});
				}else{
					GotoMainActivity();
				}
				// finish() runs right after login starts or the main screen is launched, so the
				// guide does not stay behind the next screen.
				finish();
			}
		});
	}
	
	/**
	 * goto mainActivity
	 */
	private void GotoMainActivity() {
		Intent intent = new Intent(this,MainActivity.class);
		startActivity(intent);
	}
}
