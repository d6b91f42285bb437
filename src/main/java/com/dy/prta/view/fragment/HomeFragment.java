/*
 * Builds the home screen of a tab fragment: a grid of feature cells sized to the screen, a title
 * bar and a menu button. The grid is rebuilt from the signed-in user's role: the role is the first
 * user attribute of type "ROLE", and it decides which "send" cells appear and which screen they
 * open. The other cells open activities or start chats. The chat cells check the sign-on session
 * first and keep a progress dialog up until the chat starter reports it is done. Local broadcasts
 * on "SSO" rebuild the grid after a sign-on change.
 */
package com.dy.prta.view.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dy.imsa.msl.IM;
import com.dy.imsa.msl.MslChatAtyStarter;
import com.dy.prta.PrtApp;
import com.dy.prta.R;
import com.dy.prta.activity.MonitorActivity;
import com.dy.prta.activity.SendClassNotifyActivity;
import com.dy.prta.activity.SendHomeworkActivity;
import com.dy.prta.activity.SendSchoolNotifyActivity;
import com.dy.prta.activity.ShopActivity;
import com.dy.prta.view.TopBar;
import com.dy.sso.bean.SSOHTTP;
import com.dy.sso.bean.SsoDataUsrAttrs;
import com.dy.sso.util.Dysso;
import com.dy.sso.view.LogoutListener;
import com.dy.sso.view.SSOListener;

import java.lang.reflect.Field;
import java.util.Iterator;

import org.cny.awf.view.ImageView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeFragment extends Fragment implements View.OnClickListener {
	private static final Logger L = LoggerFactory.getLogger(HomeFragment.class); 
	private View contentView;

	private ImageView portraitIV;
	private TextView home_title_tv;
	private RelativeLayout leftBTLayout;
	private android.widget.ImageView titleLeftIV;
	private int radius;
	private TopBar topBar;
	private GridLayout gridLayout;
	private RelativeLayout mSendHomeworkLayout;
	private RelativeLayout mSendNotifyLayout;
	private RelativeLayout mHomewordLayout;
	private RelativeLayout mNotifyClassLayout;
	private RelativeLayout mNotifySchoolLayout;
	private RelativeLayout mGradeLayout;
	private RelativeLayout mSchoolBusLayout;
	private RelativeLayout mRecordLayout;
	private RelativeLayout mShopLayout;
	private UnReadMsgReceiver mUnReadMsgReceiver;
	private ProgressDialog progressDialog;
	/**
	 * Any message delivered here dismisses the current progress dialog, so it needs
	 * createProgressDialog to have run first.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
		}
	};
	private static final String UPDATE_GRID_LAYOUT = "com.dy.prta.view.fragment.HomeFragment.updateGridLayout";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is cached across calls, so inflation, initView and initEvent run only the first
		// time the fragment builds its view.
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.home_page2, container,
					false);
			initView();
			initEvent();
		}
		// A cached view may still be attached to the container from an earlier pass; detaching it
		// lets it be returned and attached again.
		ViewGroup parent = (ViewGroup) contentView.getParent();
		if (parent != null) {
			parent.removeAllViews();
		}

		leftBTLayout = (RelativeLayout) contentView
				.findViewById(R.id.home_title_left_bt_layout);
		titleLeftIV = (android.widget.ImageView) contentView.findViewById(R.id.home_title_left_bt);
		portraitIV = (ImageView) contentView.findViewById(R.id.head_pic);
		// The portrait's corner radius equals its configured width in pixels.
		radius = getResources().getDimensionPixelSize(R.dimen.ic_home_portrait_width);
		portraitIV.setRoundCorner(radius);
		home_title_tv = (TextView) contentView.findViewById(R.id.home_title_tv);
		home_title_tv.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Hidden logout gesture: taps one to five only raise click from 0 to 5, and every
				// tap after that calls logout until the logout callback resets click to 0.
				if(click<5){
					click++;
				}else{
					Dysso sso=Dysso.createInstance(getActivity());
					sso.logout(new LogoutListener() {
						
						@Override
						public void onLogout(String data) {
							Toast.makeText(getActivity(), "已注销", Toast.LENGTH_SHORT).show();
							click=0;
						}
					});
				}
			}
			
		});

		leftBTLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The menu click is forwarded only when the host activity implements
				// IMenuOnclickListener; otherwise the tap does nothing.
				if (getActivity() instanceof IMenuOnclickListener) {
					((IMenuOnclickListener) getActivity()).onClick();
				}
			}
		});
		initMessageSpot();
		initNotify();
		return contentView;
	}

	private void initNotify() {
	}


	/**
	 * Creates a new receiver on each onCreateView and registers it with the local broadcast
	 * manager under "ON_OUR"; onDestroy unregisters the receiver held at that time.
	 */
	private void initMessageSpot() {
		mUnReadMsgReceiver = new UnReadMsgReceiver();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mUnReadMsgReceiver, new IntentFilter("ON_OUR"));
	}

	private void initView() {
		initTopBar();

	}

	private void initTopBar() {
		topBar = (TopBar) contentView.findViewById(R.id.topBar);
		topBar.setTopBarClickListener(new TopBar.topBarClickListener() {

			@Override
			public void rightBtnClick() {
			}

			@Override
			public void leftBtnClick() {
				// Same forwarding rule as the title's left button, so both controls open the
				// host's menu.
				if (getActivity() instanceof IMenuOnclickListener) {
					((IMenuOnclickListener) getActivity()).onClick();
				}

			}
		});
	}

	private void initEvent() {
		gridLayout = (GridLayout) contentView
				.findViewById(R.id.home_grid_layout);
		mSendHomeworkLayout = (RelativeLayout) gridLayout
				.findViewById(R.id.home_grid_send_homework);
		mSendNotifyLayout = (RelativeLayout) gridLayout
				.findViewById(R.id.home_grid_send_notify);
		mHomewordLayout = (RelativeLayout) gridLayout
				.findViewById(R.id.home_grid_homework);
		mNotifyClassLayout = (RelativeLayout) gridLayout
				.findViewById(R.id.home_grid_notify_class);
		mNotifySchoolLayout = (RelativeLayout) gridLayout
				.findViewById(R.id.home_grid_notify_school);
		mGradeLayout = (RelativeLayout) gridLayout
				.findViewById(R.id.home_grid_grade);
		mSchoolBusLayout = (RelativeLayout) gridLayout
				.findViewById(R.id.home_grid_school_bus);
		mRecordLayout = (RelativeLayout) gridLayout
				.findViewById(R.id.home_grid_record);
		mShopLayout = (RelativeLayout) gridLayout
				.findViewById(R.id.home_grid_shop);
		int mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		int mScreenHeight = getResources().getDisplayMetrics().heightPixels;
		int margin_1_dp=getResources().getDimensionPixelSize(R.dimen.margin_1_dp);
		// Stays 0 if the reflective lookup below throws, and the fallback further down then
		// applies.
		int sbar = 0;
		// read the system status bar height through reflection
		try {
			// Reads the platform's internal status_bar_height resource id by reflection, then
			// resolves it to pixels through this fragment's resources.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			sbar = getResources().getDimensionPixelSize(x);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		L.debug("sbar height : {}", sbar);
		// Fallback value used when the status bar height could not be read.
		if (sbar==0) {
			sbar = 75;
		}
		// Each cell is a quarter of the screen width, and a third of the height left after the
		// reserved bands. Example: with a 1080x1920 screen, margin_1_dp = 3 and sbar = 75, width =
		// 270 and height = (1920 - 246*3) / 3 = 394.
		int width = (mScreenWidth) / 4;
		int height = (mScreenHeight- (sbar+45+56+70)*margin_1_dp) / 3;
		ViewGroup.LayoutParams lp=mSendHomeworkLayout.getLayoutParams();
		lp.width=width;
		lp.height=height;
		// Each cell gets its own GridLayout.LayoutParams copied from the same template, so all
		// nine cells share one size.
		mSendHomeworkLayout.setLayoutParams(new GridLayout.LayoutParams(lp));
		mSendNotifyLayout.setLayoutParams(new GridLayout.LayoutParams(lp));
		mHomewordLayout.setLayoutParams(new GridLayout.LayoutParams(lp));
		mNotifyClassLayout.setLayoutParams(new GridLayout.LayoutParams(lp));
		mNotifySchoolLayout.setLayoutParams(new GridLayout.LayoutParams(lp));
		mGradeLayout.setLayoutParams(new GridLayout.LayoutParams(lp));
		mSchoolBusLayout.setLayoutParams(new GridLayout.LayoutParams(lp));
		mRecordLayout.setLayoutParams(new GridLayout.LayoutParams(lp));
		mShopLayout.setLayoutParams(new GridLayout.LayoutParams(lp));

		// The grid is shaped by role once at startup, and again each time an "SSO" broadcast
		// arrives.
		updateGridLayout();
		IntentFilter intentFilter = new IntentFilter("SSO");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				new UpdateGridLayoutBroadCastReceiver(),
				intentFilter);
		mSendHomeworkLayout.setOnClickListener(this);
		mSendNotifyLayout.setOnClickListener(this);
		mHomewordLayout.setOnClickListener(this);
		mNotifyClassLayout.setOnClickListener(this);
		mNotifySchoolLayout.setOnClickListener(this);
		mGradeLayout.setOnClickListener(this);
		mSchoolBusLayout.setOnClickListener(this);
		mRecordLayout.setOnClickListener(this);
		mShopLayout.setOnClickListener(this);
	}

	/**
	 * Both send cells are removed first, so repeated calls don't add them twice. A teacher gets
	 * send-homework at index 0 and send-notify at index 1. An admin gets only send-notify at index
	 * 0. Any other role, or no role, gets neither cell.
	 */
	private void updateGridLayout() {
		String role = checkPermission();
		gridLayout.removeView(mSendHomeworkLayout);
		gridLayout.removeView(mSendNotifyLayout);
		if (role != null) {
			if (role.equals("teacher")) {
				gridLayout.addView(mSendHomeworkLayout, 0);
				gridLayout.addView(mSendNotifyLayout, 1);
			} else if (role.equals("admin")) {
				gridLayout.addView(mSendNotifyLayout, 0);
			}
		}
	}

	private int click=0;
	
	@Override
	public void onClick(View view) {
		// Holds the string returned by IM.startChat. A non-empty value dismisses the progress
		// dialog and is shown as a toast after the switch.
		String msg = "";
		switch (view.getId()) {
		case R.id.home_grid_send_homework:
			String role = checkPermission();
			if (role == null) {
				Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
			}else if (role.equals("teacher")) {
				Intent intent = new Intent(getActivity(),
						SendHomeworkActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.home_grid_send_notify:
			String role1 = checkPermission();
			if (role1 == null) {
				Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
			}else if (role1.equals("teacher")) {
				Intent intent = new Intent(getActivity(),
						SendClassNotifyActivity.class);
				startActivity(intent);
			}else if (role1.equals("admin")) {
				Intent intent = new Intent(getActivity(),
						SendSchoolNotifyActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(getActivity(), "没有相应的权限", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.home_grid_homework:
			 Dysso sso=Dysso.createInstance(getActivity().getApplicationContext());
			 // If the session is invalid, a login is started and the case breaks early, so no
			 // dialog is shown. After a successful login this cell does nothing more, and the user
			 // must tap again.
			 if(!sso.isSessionValid()){
			 L.debug("session invalid!");
			 sso.login(getActivity(), new SSOListener() {
			 
			@Override
			public void onComplete(SSOHTTP response) {
				
			}
			
			@Override
			public void onCancel() {
				Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
			}
			});
			 break;
			 }else{
				 L.debug("session valid!");
				 // The dialog is shown before the chat starts; MslChatAtyStarterWithCheckLogin
				 // hides it once the starter reports done.
				 createProgressDialog();
				msg = IM.startChat(getActivity(),
						PrtApp.homeWorkNotify,new MslChatAtyStarterWithCheckLogin(getActivity(),true,"blue"));
			}
			break;
		case R.id.home_grid_notify_class:
			 Dysso sso1=Dysso.createInstance(getActivity().getApplicationContext());
			 if(!sso1.isSessionValid()){
			 L.debug("session invalid!");
			 sso1.login(getActivity(), new SSOListener() {
			 
			@Override
			public void onComplete(SSOHTTP response) {
				// Here, unlike the homework cell, a successful login goes straight on to open the
				// class chat, and any string that startChat returns is ignored.
				createProgressDialog();
				IM.startChat(getActivity(),
						PrtApp.classNotify,new MslChatAtyStarterWithCheckLogin(getActivity(),true,"blue"));
			}
			
			@Override
			public void onCancel() {
				Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
			}
			});
			 break;
			 }else{
				 L.debug("session valid!");
				 createProgressDialog();
				msg = IM.startChat(getActivity(),
						PrtApp.classNotify,new MslChatAtyStarterWithCheckLogin(getActivity(),true,"blue"));
			}
			break;
		case R.id.home_grid_notify_school:
			 Dysso sso2=Dysso.createInstance(getActivity().getApplicationContext());
			 if(!sso2.isSessionValid()){
				 L.debug("session invalid!");
			 sso2.login(getActivity(), new SSOListener() {
			 
			@Override
			public void onComplete(SSOHTTP response) {
				// A successful login goes straight on to open the school chat; the string that
				// startChat returns is ignored here as well.
				createProgressDialog();
				IM.startChat(getActivity(),
						PrtApp.schoolNotify,new MslChatAtyStarterWithCheckLogin(getActivity(),true,"blue"));
			}
			
			@Override
			public void onCancel() {
				Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
			}
			});
			 break;
			 }else{
				 L.debug("session valid!");
			 createProgressDialog();
			msg = IM.startChat(getActivity(),
					PrtApp.schoolNotify,new MslChatAtyStarterWithCheckLogin(getActivity(),true,"blue"));
			}
			break;
		case R.id.home_grid_grade:
			break;
		case R.id.home_grid_school_bus:
			Intent busintent = new Intent(getActivity(),
					MonitorActivity.class);
			startActivity(busintent);
			break;
		case R.id.home_grid_record:
			break;
		case R.id.home_grid_shop:
			Intent intent = new Intent(getActivity(), ShopActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		if (!msg.equals("")) {
			progressDialog.dismiss();
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns the a_key of the first attribute whose type is "ROLE". It returns null when there is
	 * no user data or no such attribute; the loop stops at the first match.
	 */
	private String checkPermission() {
		SsoDataUsrAttrs userAttr;
		String role = null;
		if (Dysso.getUsrDataObj() != null) {
			Iterator<SsoDataUsrAttrs> attrIterator = Dysso.getUsrDataObj()
					.getAttrs().iterator();
			while (attrIterator.hasNext()) {
				userAttr = (SsoDataUsrAttrs) attrIterator.next();
				if (userAttr.getType().equals("ROLE")) {
					role = userAttr.getA_key();
					break;
				}
			}
		}
		return role;
	}

	/**
	 * On an "ON_OUR" broadcast it logs the receipt and reads the "unread" count, which defaults to
	 * 0 when the extra is absent.
	 */
	private class UnReadMsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("HomeFragment", "receive broadcase");
			int total = intent.getIntExtra("unread", 0);

		}

	}

	/**
	 * Host activities implement this to open their menu when the title's left button is pressed.
	 */
	public interface IMenuOnclickListener {
		void onClick();
	}
	
	 /**
	  * Shows an indeterminate dialog that the user can cancel, with a cancel listener that
	  * dismisses it. Each call replaces the progressDialog field with a new dialog.
	  */
	 private void createProgressDialog() {
		 progressDialog = ProgressDialog.show(getActivity(), "", " 加载中，请稍候... ", true,
				 true, new DialogInterface.OnCancelListener() {
			 @Override
			 public void onCancel(DialogInterface dialog) {
				 dialog.dismiss();
			 }
		 });
	 }
	 
	/**
	 * Checks for null and visibility first, so it can run before any dialog exists or after one
	 * has closed.
	 */
	private void hideProgressDialog() {
		if(progressDialog!=null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		
	}
	
	/**
	 * Chat starter that also closes the loading dialog. It is built with hideOffline true and the
	 * color "blue" in every call in this fragment.
	 */
	class MslChatAtyStarterWithCheckLogin extends MslChatAtyStarter {

		public MslChatAtyStarterWithCheckLogin(Context ctx, boolean hideOffline, String color) {
			super(ctx, hideOffline, color);
		}

		public MslChatAtyStarterWithCheckLogin(Context ctx) {
			super(ctx);
		}

		@Override
		public void onDone(int result, Object ext) {
			// The parent's completion handling runs before the dialog is hidden.
			super.onDone(result, ext);
			hideProgressDialog();
		}

	}
	
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mUnReadMsgReceiver);

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Returning to this fragment, for example from a chat screen, clears any loading dialog
		// still showing.
		hideProgressDialog();
	}
	
	
	/**
	 * Registered in initEvent under "SSO", so the grid follows the user's role after a login or
	 * logout.
	 */
	class UpdateGridLayoutBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// SSO 广播到达时，更新gridLayout的布局
			updateGridLayout();
			L.debug("HomeFragment receive update gridLayout!");
		}
	}

}
