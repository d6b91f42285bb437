/*
 * Hosts the app's main screen, which is a drawer holding a left menu list beside a content frame
 * that starts with MainFragment. onCreate runs a fixed sequence. It creates the Dysso client and
 * registers a hook on HTTP data callbacks, checks the login token, inflates the layout and fills
 * the menu. It then places the fragment, wires menu clicks, and handles any chat notification
 * carried by the intent. The hook and the chat starter both react to result code 301 by starting
 * an SSO login. Back sends the user to the home screen instead of finishing.
 */
package com.dy.prta.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.dy.imsa.msl.IM;
import com.dy.imsa.msl.MslChatAtyStarter;
import com.dy.prta.R;
import com.dy.prta.adapter.LeftMenuAdapter;
import com.dy.prta.listener.LeftMenuOnItemClickListener;
import com.dy.prta.util.SettingUtil;
import com.dy.prta.view.fragment.HomeFragment;
import com.dy.prta.view.fragment.MainFragment;
import com.dy.sso.bean.SSOHTTP;
import com.dy.sso.util.Dysso;
import com.dy.sso.view.SSOListener;
import com.dy.sso.view.TokenValidListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cny.awf.net.http.HCallback;
import org.cny.jwf.hook.Hooks;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends FragmentActivity implements
		HomeFragment.IMenuOnclickListener {

	private static final Logger L = LoggerFactory
			.getLogger(MainActivity.class);
	private Dysso sso;
	private DrawerLayout drawerLayout;
	private ListView listView;
	private LeftMenuAdapter adapter;
	private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
	private MainFragment mainFragment;
	private FragmentManager fm;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 钩子
		initHook();
		// checkLogin uses sso, so it must follow initHook, which creates it.
		checkLogin();
		setContentView(R.layout.main);
		// xml文件初始化
		initView();
		getLoginMsg();
		// setDefaultFragment assigns fm, which initEvent passes to the menu click listener, so it
		// must run before initEvent.
		setDefaultFragment();
		// 事件初始化
		initEvent();
		//如果是通知过来，执行通知
		doNotify();

		// Lets this thread do disk and network work without StrictMode flagging it.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

		StrictMode.setThreadPolicy(policy);
	}

	private void checkLogin() {
		// A token that is not valid starts the SSO login; a valid token needs nothing further.
		sso.checkToken(new TokenValidListener() {
			public void notOk() {
				sso.login(MainActivity.this, new SSOListener() {

					public void onComplete(SSOHTTP data) {
						L.debug("mainActivity data : {}", data);
					}

					public void onCancel() {
					}
				});
			}

			public void isOk() {
			}
		});
	}

	private void initEvent() {
		listView.setOnItemClickListener(new LeftMenuOnItemClickListener(fm,
				drawerLayout));

	}

	@Override
	public void onClick() {
		// Toggles the drawer, using the menu list's visibility as its open or closed state.
		if (listView.getVisibility() == View.VISIBLE) {
			drawerLayout.closeDrawer(Gravity.START);
		} else {
			drawerLayout.openDrawer(Gravity.START);
		}
	}

	private void initView() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		listView = (ListView) findViewById(R.id.left_menu);
		initHeadView();
		initData();
		adapter = new LeftMenuAdapter(this, dataList);
		listView.setAdapter(adapter);
	}

	private void initHeadView() {
		// The header is added before setAdapter in initView, since older ListView versions reject
		// headers added after an adapter is set. The header also takes list position 0, so item
		// positions are one ahead of their dataList index.
		listView.addHeaderView(View.inflate(this, R.layout.left_menu_head, null));
	}

	/**
	 * Builds one map per menu icon with keys "text" and "icon". The string array is indexed by the
	 * icon index, so left_menu_item needs at least as many entries as left_menu_icon. An entry
	 * without a resource id stores 0, and the TypedArray is recycled afterwards.
	 */
	private void initData() {
		TypedArray resArr = getResources().obtainTypedArray(
				R.array.left_menu_icon);
		String[] itemArr = getResources().getStringArray(R.array.left_menu_item);
		for (int i = 0; i < resArr.length(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("text", itemArr[i]);
			map.put("icon", resArr.getResourceId(i, 0));
			dataList.add(map);
		}
		resArr.recycle();
	}
	

	private void setDefaultFragment() {
		fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		mainFragment = new MainFragment();
		transaction.replace(R.id.content_frame, mainFragment);
		transaction.commit();
	}

	private void initHook() {
		if (sso == null) {
			sso = Dysso.createInstance(this);
		}
		// Registers Hook against HCallback.HDataCallback so its onCall receives those callbacks'
		// arguments.
		Hooks.add(HCallback.HDataCallback.class, new Hook());
	}

	private void setUserName() {
		if (SettingUtil
				.getUsr(MainActivity.this, "save_user", "家长姓名")
				.equals("")) {

		} else {

		}
	}

	public void getLoginMsg() {
		setUserName();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so doNotify reads the extras of the new one, not those of the
		// intent that first started the activity.
		setIntent(intent);
		L.debug("onNewIntent invoke!");
		doNotify();
		
	}
	
	private void doNotify() {
		L.debug("doNotify invoke!");
		// The "notify" extra holds the id passed to IM.startChat; without it nothing happens.
		// "isHide" defaults to false.
		String id = getIntent().getStringExtra("notify");
		boolean isHide = getIntent().getBooleanExtra("isHide", false);
		L.debug("uid main : {}",id);
		if(id != null){
			createProgressDialog();
			IM.startChat(this, id, new MslChatAtyStarterWithCheckLogin(this,isHide,"blue"));
		}
	}

	private void createProgressDialog() {
		// Indeterminate, cancelable dialog, closed either by cancelling or by hideProgressDialog
		// when the chat starter reports done.
		progressDialog = ProgressDialog.show(this, "", " 加载中，请稍候... ", true, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
	}
	
	private void hideProgressDialog(){
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the menu data each time the activity returns to the foreground.
		adapter.refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isStop = false;
		// Back opens the home screen and returns true, so this code does not finish the activity;
		// other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			isStop = true;
		} else {
			isStop = super.onKeyDown(keyCode, event);
		}
		return isStop;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * When there are at least four arguments, the fourth is read as JSON, and code 301 clears the
	 * stored token and starts login with SsoCallBack. A fourth argument that is not a JSON object,
	 * or lacks an int "code", is ignored. onCall returns 0 in every case.
	 */
	private class Hook implements Hooks.Hookable {

		@Override
		public int onCall(Object[] args) {
			if (args.length>=4) {
				try {
					JSONObject json = new JSONObject(args[3].toString());
					if (json.getInt("code") == 301)
					{
						sso.deleteToken();
						sso.login(MainActivity.this, new SsoCallBack());
					}
				} catch (JSONException e) {
				}

			}
			return 0;
		}
		
	}
	
	/**
	 * Closes the progress dialog once the chat start finishes, then acts on the code. Code 0 shows
	 * nothing more, and 301 shows a re-login toast and opens SSO login through a fresh Dysso
	 * instance. Any other code shows a failure toast.
	 */
	class MslChatAtyStarterWithCheckLogin extends MslChatAtyStarter {
		
		public MslChatAtyStarterWithCheckLogin(Context ctx) {
			super(ctx);
		}
		
		public MslChatAtyStarterWithCheckLogin(Context ctx, boolean isHide, String color) {
			super(ctx, isHide, color);
		}

		@Override
		public void onDone(int code, Object args) {
			super.onDone(code, args);
			hideProgressDialog();
			if (code == 301) {
				L.debug("code == 301 and request login!");
				Toast.makeText(MainActivity.this, "请重新登录！", Toast.LENGTH_SHORT).show();
				Dysso sso = Dysso.createInstance(MainActivity.this);
				sso.login(MainActivity.this, new SSOListener() {
					
					@Override
					public void onComplete(SSOHTTP data) {
					}
					
					@Override
					public void onCancel() {
					}
				});
			}else if(code != 0){
				Toast.makeText(MainActivity.this, "获取用户信息失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * After login, refreshes the menu and saves the returned user name under "save_user", the key
	 * that setUserName reads.
	 */
	private class SsoCallBack implements SSOListener {

		@Override
		public void onComplete(SSOHTTP data) {
			adapter.refresh();
			SettingUtil.setUsr(MainActivity.this, "save_user",
					data.getUsr().getUsr());
		}

		@Override
		public void onCancel() {
			
		}
		
	}

}
