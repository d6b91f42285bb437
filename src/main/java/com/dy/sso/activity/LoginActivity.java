/*
 * Login screen that posts either the typed credentials or fixed guest credentials to
 * Config.LoginAddr(). Both buttons share the callback cback, which expects showLoadingDialog to
 * have run first because it dismisses progressDialog. On a response with code 0 it parses the user
 * data and sends a local "SSO" broadcast. It then saves a UserInfo through DataHelper, calls
 * Dysso.HandleListener and finishes. A global layout listener guesses keyboard visibility from
 * view heights and moves the logo panel out of the way while the keyboard is up.
 */
package com.dy.sso.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dy.db.DataHelper;
import com.dy.db.UserInfo;
import com.dy.sso.bean.SSOHTTP;
import com.dy.sso.config.Config;
import com.dy.sso.util.Dysso;
import com.dy.ssosdk.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.cny.awf.net.http.CBase;
import org.cny.awf.net.http.H;
import org.cny.awf.net.http.HCallback;
import org.cny.awf.net.http.HResp;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LoginActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "LoginActivity";
	private DataHelper dataHelper;
	/**
	 * Static reference set in onCreate; sendBroadCast takes the application context from it.
	 */
	public static Activity loginActivity;
	public Intent m_intent;
	private ProgressDialog progressDialog;
	public EditText username,password ;
	public Button loginBtn;
	public Context mContext;
	private View justLook;
	private View login_main_view,loginLogoRel;


	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
        loginActivity = this;
		// H.CTX is set to this activity before any request is sent from onClick.
		H.CTX = this; 	
		login_main_view = findViewById(R.id.login_main_view);
		username = (EditText) findViewById(R.id.usr);
		password = (EditText) findViewById(R.id.pwd);
		loginBtn = (Button) findViewById(R.id.login);
		loginLogoRel = findViewById(R.id.login_logo_rel);
		justLook = findViewById(R.id.justLook);
		
		
		login_main_view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Root height minus content height approximates the keyboard height in pixels. For
				// example, a root of 1920 and content of 1200 gives 720, which is over 300, so
				// openInput runs.
				if ((login_main_view.getRootView().getHeight() - login_main_view.getHeight()) > 300) {
					//超过 300，可以理解为键盘升起
					openInput();
				} else {
					//键盘隐藏
					closeInput();
				}
			}
		});
		
		loginBtn.setOnClickListener(this);
		justLook.setOnClickListener(this);
		

		if(dataHelper == null){
			dataHelper = new DataHelper(this);
		}
	} 

	/**
	 * Lifts the logo panel by a negative top margin of 250 and bottom gravity. setLayoutParams
	 * triggers another layout pass, which calls this listener again.
	 */
	public void openInput(){
        LinearLayout.LayoutParams rlParam = (LinearLayout.LayoutParams) loginLogoRel.getLayoutParams();
        if (rlParam.topMargin == -250) return; // already moved: setting it again would lay out forever
        rlParam.setMargins(0, -250, 0, 0);
        rlParam.gravity = Gravity.BOTTOM;
        loginLogoRel.setLayoutParams(rlParam);
        
        //remove from center, and the layout`s height will small than screen`s height
	}
	
	/**
	 * Restores zero margins and centered gravity. The early return below stops the layout pass
	 * that setLayoutParams triggers from resetting the params again and again.
	 */
	public void closeInput(){
		LinearLayout.LayoutParams rlParam = (LinearLayout.LayoutParams) loginLogoRel.getLayoutParams();
		if (rlParam.topMargin == 0 && rlParam.gravity == Gravity.CENTER) return; // already in place
        rlParam.setMargins(0, 0, 0, 0);
        rlParam.gravity = Gravity.CENTER;
        loginLogoRel.setLayoutParams(rlParam);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.login){
			String usr = username.getText().toString().trim();
			String pwd = password.getText().toString().trim();
			// Both values are already trimmed, so whitespace-only input counts as empty and gets
			// the toast instead of a request.
			if(usr.trim().length()!=0 && pwd.trim().length()!=0){
				showLoadingDialog();

				// Query parameters are URL-encoded so '&', '+' or '#' in credentials stay intact
				String encUsr = usr;
				String encPwd = pwd;
				try {
					encUsr = URLEncoder.encode(usr, "UTF-8");
					encPwd = URLEncoder.encode(pwd, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Credentials go in the query string of a POST with p=1, and the reply is handled
				// by cback.
				H.doPost(Config.LoginAddr()+"?&usr="+encUsr+"&pwd="+encPwd+"&p=1", cback);
				
			} else{
				Toast toast = Toast.makeText(LoginActivity.this, "账号或密码不能为空", Toast.LENGTH_LONG);
				toast.show();
			}
		}else if (id == R.id.justLook) {
			showLoadingDialog();
			// Guest login posts fixed demo credentials through the same callback as a normal
			// login.
			H.doPost(Config.LoginAddr()+"?&usr=demo_guest&pwd=DEMO_PASSWORD&p=1", cback);
			
		}
	}

	/**
	 * Shared by both login paths; each path calls showLoadingDialog before the request, so
	 * progressDialog is set when either method dismisses it.
	 */
	protected HCallback.HCacheCallback cback = new HCallback.HCacheCallback() {
		@Override
		public void onError(CBase c, String cache, Throwable err)
				throws Exception {

			progressDialog.dismiss();
			Toast toast = Toast.makeText(LoginActivity.this, "网络连接失败，请检查网络后重试", Toast.LENGTH_LONG);
			toast.show();
		}
		@Override
		public void onSuccess(CBase c, HResp res, String data) throws Exception {
			Log.i(TAG, "success"); 
			progressDialog.dismiss();
			Gson g = new Gson();
			JSONObject object = new JSONObject(data);
		    // code 0 marks a successful login; any other code shows the server's msg and puts
		    // focus back on the password field.
		    if (object.getInt("code") == 0 ) {
		    	
		    	// The data field holds a JSON string parsed into SSOHTTP. The user's tid becomes
		    	// the user id, and the whole user object is serialized back to JSON as attrs.
		    	SSOHTTP sHttp = g.fromJson(object.getString("data"),new TypeToken<SSOHTTP>(){}.getType());
		    	UserInfo userInfo = new UserInfo();
		    	userInfo.setUserId(sHttp.getUsr().getTid());
		    	userInfo.setToken(sHttp.token);
		    	userInfo.setAttrs(g.toJson(sHttp.getUsr()));
		    	
		    	// Order of steps: broadcast first, then persist, then notify Dysso, then close the
		    	// screen.
		    	sendBroadCast(sHttp);
		    	if(dataHelper != null){
		    		dataHelper.SaveUserInfo(userInfo);
		    	}
		    	Dysso.HandleListener(sHttp);
		    	finish();
			}else {
				password.requestFocus();
				Toast toast = Toast.makeText(LoginActivity.this, object.getString("msg"), Toast.LENGTH_LONG);
				toast.show();
			}
		}
	};
	
	/**
	 * 发送登录结果的本地广播
	 */
	private void sendBroadCast(SSOHTTP data){
		// Receivers registered for action "SSO" get the token and the user serialized as JSON;
		// LocalBroadcastManager delivers only inside this app.
		Intent mIntent = new Intent("SSO");
		mIntent.putExtra("token", data.getToken());
		mIntent.putExtra("userData", new Gson().toJson(data.getUsr()));
		LocalBroadcastManager.getInstance(loginActivity.getApplicationContext()).sendBroadcast(mIntent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Dysso.isShowing is cleared every time the activity pauses, not only when it finishes.
		Dysso.isShowing = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu1) {
		getMenuInflater().inflate(R.menu.login, menu1);
		return true;
	}
	
	private void showLoadingDialog(){
		// Each call replaces progressDialog, so cback dismisses only the most recently shown
		// dialog.
		progressDialog = ProgressDialog.show(this, "", " 正在登录，请稍等..... ",true);
	}

}
