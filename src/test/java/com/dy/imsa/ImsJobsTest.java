/*
 * Drives the IM helpers of ImsApp against StandInServer: SSO sign-in with one or two results,
 * receiver lookup, group creation and pushed messages, plus the buttons of the demo ImsActivity.
 * Each server call is checked for its success result and for the exact message of the exception it
 * throws on refusal. The tests that need the service go through signIn from ImTest and wait on its
 * database with until.
 */
package com.dy.imsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.ViewGroup;

import com.dy.imsa.bean.Rinfo;
import com.dy.imsa.msl.MslChatAty;
import com.dy.imsa.srv.Cmds;
import com.dy.imsa.srv.ImSrv;
import com.dy.imsa.srv.cb.UsrLiCBack;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ImsJobsTest extends ImTest {

	/**
	 * fail throws an AssertionError, which this catch does not catch, so a call that returns
	 * normally still fails the test.
	 */
	static void refused(Runnable r, String msg) {
		try {
			r.run();
			fail("not refused");
		} catch (RuntimeException e) {
			assertEquals(msg, e.getMessage());
		}
	}

	@Test
	public void job44_loginAndLogin2() {
		// Successful sign-ins give a 32-character token, and login2 also gives the uid.
		assertEquals(32, ImsApp.login(SSO, "testing", "<password>").length());
		UsrLiCBack u = ImsApp.login2(SSO, "teacher1", "123456");
		assertEquals(10003L, u.uid);
		assertEquals(32, u.token.length());
		refused(() -> ImsApp.login(SSO, "testing", "x"), "用户名或密码错误");
		refused(() -> ImsApp.login2(SSO, "nobody", "x"), "用户名或密码错误");
	}

	@Test
	public void job45_rinfoOfSelfAndOfAReceiver() {
		// An empty receiver id makes the lookup describe the owner of the token; with an id, as in
		// the next call, the token is left empty.
		Rinfo me = ImsApp.rinfo(IMU + "api/listRinfo", ImsApp.login(SSO, "testing", "<password>"), "");
		assertEquals("U-10005", me.r);
		assertEquals("测试老师", me.alias);
		assertEquals("张校长", ImsApp.rinfo(IMU + "api/listRinfo", "", "U-10004").alias);
		refused(() -> ImsApp.rinfo(IMU + "api/listRinfo", "badtoken", ""), "登录已失效，请重新登录");
	}

	@Test
	public void job46_47_addChatGrpAndDoPcmReachTheService() throws Exception {
		final ImSrv ims = signIn("testing", "<password>");
		String tk = ImsApp.login(SSO, "admin1", "123456");
		// The member list holds bare uids; the new group's id starts with "G-".
		final String g = ImsApp.addChatGrp(IMU + "add-chat-grp", tk, "10005");
		assertTrue(g.startsWith("G-"));
		// With an empty sender the admin posts in the group; the next call posts as U-10003 to
		// U-10005, so each message is waited for in its own conversation.
		ImsApp.doPcm(IMU + "api/doPcm", tk, "", g, 0, "开会");
		ImsApp.doPcm(IMU + "api/doPcm", tk, "U-10003", "U-10005", 0, "代发");
		until(() -> ims.Db().listMsgGs(g) != null && ims.Db().listMsgGs(g).size() == 1
				&& ims.Db().listMsgS("U-10003").size() == 1);
		assertEquals("开会", new String(ims.Db().listMsgGs(g).get(0).c));
		refused(() -> ImsApp.addChatGrp(IMU + "add-chat-grp", tk, "99999"), "no such user: 99999");
		// An empty receiver is refused with the receiver id put at the end of the message.
		refused(() -> ImsApp.doPcm(IMU + "api/doPcm", tk, "", "", 0, "x"), "no such receiver: ");
	}

	@Test
	public void job48_demoConsoleButtons() throws Exception {
		final ImsActivity a = Robolectric.buildActivity(ImsActivity.class).setup().get();
		final ViewGroup bs = (ViewGroup) a.findViewById(android.R.id.content);
		// The buttons are taken by position among the children of the content root, so this test
		// depends on the layout's order.
		final ViewGroup root = (ViewGroup) bs.getChildAt(0);
		root.getChildAt(0).performClick();
		assertEquals(com.dy.prta.im.ImSrv.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
		root.getChildAt(2).performClick();
		assertEquals(MslActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		root.getChildAt(1).performClick();
		// While the service is not signed in, the login button shows the "初始化中" toast.
		until(() -> "初始化中".equals(ShadowToast.getTextOfLatestToast()));
		// signed in (as another user) the login button switches to the demo account
		final ImSrv ims = signIn("admin1", "123456");
		root.getChildAt(1).performClick();
		until(() -> "登录成功".equals(ShadowToast.getTextOfLatestToast()));
		// After the second click the service belongs to U-10005, the demo account, and no longer
		// to admin1.
		assertEquals("U-10005", Cmds.mine(ims));
		root.getChildAt(3).performClick();
		until(() -> "连接失败，请联系客服".equals(ShadowToast.getTextOfLatestToast()));
		root.getChildAt(4).performClick();
		until(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(MslChatAty.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		root.getChildAt(5).performClick();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by tag "IMC" and id 10.
		assertEquals("dsfsdf", shadowOf(shadowOf(nm).getNotification("IMC", 10)).getContentTitle().toString());
	}
}
