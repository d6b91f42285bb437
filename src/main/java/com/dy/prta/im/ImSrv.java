/*
 * Adapts the shared IM service to this app: through overrides it supplies the package name, the
 * main activity, the notification icons and the SSO token, and it turns each incoming message into
 * a notification. The static block points CLS at this subclass, and init starts the service.
 * onCreate adds two receivers to the inherited lbm: the base class's ul_bc for "SSO" and im_ul for
 * "ON_ULI". In im_ul, any code other than 0 shows a toast and starts a new SSO login. Tapping a
 * notification opens MainActivity, which gets the message's group or sender id and a hide flag as
 * extras.
 */
package com.dy.prta.im;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.dy.imsa.bean.Notify;
import com.dy.imsa.srv.ImDbI;
import com.dy.prta.R;
import com.dy.sso.bean.SSOHTTP;
import com.dy.sso.util.Dysso;
import com.dy.sso.view.SSOListener;

import org.cny.jwf.im.Msg;

/**
 * 本项目的服务
 */
public class ImSrv extends com.dy.imsa.srv.ImSrv {
	static {
		// Runs once, when the class loads, so CLS names this subclass before any instance exists.
		CLS = ImSrv.class;
	}
	
	
	/**
	 * 可以是自定义服务子类重写
	 */
	public void onCreate() {
		super.onCreate();
		
		// ul_bc is inherited and not defined here; im_ul, below, handles "ON_ULI".
		lbm.registerReceiver(ul_bc, new IntentFilter("SSO"));
		lbm.registerReceiver(im_ul, new IntentFilter("ON_ULI"));
	}
	
	public String getPackageName() {
		return "com.dy.prta";
	}
	
	protected String localAtyName() {
		// The same activity that execBuilder targets when a notification is tapped.
		return "com.dy.prta.activity.MainActivity";
	}
	
	/**
	 * Both icon methods return the same drawable; execBuilder decodes the large one into a Bitmap.
	 */
	protected int notifySmallIcon() {
		return R.drawable.icon_info;
	}
	
	protected int notifyLargeIcon() {
		return R.drawable.icon_info;
	}
	
	/**
	 * The title defaults to the unread count. Type 101 is parsed as Notify JSON, and its title and
	 * content are rendered from HTML. If parsing fails, the raw payload becomes the text and the
	 * count title stays. Types 2 and 3 get fixed labels, and every other type shows the raw
	 * payload. isHide is true for type 101 even when parsing fails.
	 */
	@SuppressWarnings("deprecation")
	protected void execBuilder(NotificationCompat.Builder ncb, Msg m, int unreadMC) {
		Bitmap btm = BitmapFactory.decodeResource(getResources(), notifyLargeIcon());
		
		ncb.setSmallIcon(notifySmallIcon());
		ncb.setLargeIcon(btm);
		ncb.setContentTitle("你有"+unreadMC+"新的消息");
		
		boolean isHide = false;
		if (m.t == 101) {
			isHide = true;
			
			try {
				Notify notify = Notify.fromJson(new String(m.c));
				
				ncb.setContentTitle(Html.fromHtml(notify.title));
				ncb.setContentText(Html.fromHtml(notify.content));
			} catch (Exception e) {
				e.printStackTrace();
				
				ncb.setContentText(new String(m.c));
			}
		} else if (m.t == 2) {
			ncb.setContentText("图片");
		} else if (m.t == 3) {
			ncb.setContentText("文件");
		} else {
			ncb.setContentText(new String(m.c));
		}
		
		ncb.setTicker("您有新消息");
		ncb.setNumber(unreadMC);
		ncb.setLargeIcon(btm);
		ncb.setAutoCancel(true);
		
		// If the first recipient is a group, the group id is used; otherwise the sender's id is
		// used. An empty recipient array would throw here.
		String id = m.r[0];
		if (!ImDbI.isGrp(id)) id = m.s;
		
		Log.i("mDebug", "id : "+id);

		Intent mIntent = new Intent().setClassName(this, "com.dy.prta.activity.MainActivity");
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		mIntent.putExtra("notify", id);
		mIntent.putExtra("isHide", isHide);
		
		// FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent for this
		// same activity, so a tap carries the extras of the latest message.
		PendingIntent pit = PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		ncb.setContentIntent(pit);
	}
	
	/**
	 * 获取用户信息失败时提示并重新登录
	 */
	protected BroadcastReceiver im_ul = new BroadcastReceiver() {
		
		@Override
		public void onReceive(final Context ctx, Intent it) {
			// A missing code defaults to -1 and is handled as a failure; only 0 returns early.
			int code = it.getIntExtra("code", -1);
			if (code == 0) return;
			
			Toast.makeText(ctx, "获取用户信息失败,请重新登录", Toast.LENGTH_SHORT).show();
			Dysso dysso = Dysso.createInstance(ctx);
			// Both listener callbacks are empty, so the outcome of this login is not acted on
			// here.
			dysso.loginNoActivity(ctx, new SSOListener() {
				
				@Override
				public void onCancel() {
				}
				
				@Override
				public void onComplete(SSOHTTP data) {
				}
			});
		}
	};
	
	/**
	 * startService returns before the service has been created, so checkUnread runs only on an
	 * instance that SRV already holds.
	 */
	public static void init(Context ctx) {
		ctx.startService(new Intent(ctx, ImSrv.class));
		
		if (SRV != null)  SRV.checkUnread();
	}
	
	@Override
	protected String loadUsrToken() throws Exception {
		// The same token source that Config.AddToken appends to URLs.
		return Dysso.getToken();
	}
}
