/*
 * Tests the IM entry points that other screens call: startChat, callWaiter and chkUnread, and the
 * conversation list of MslActivity. Each call returns a status string at once, with "" meaning
 * accepted; the chat screen it opens later, after the command thread answers, is read from the
 * activity's started intents by chatOpened. The last test sends a real message from a Peer, binds
 * the test's service into MslActivity and checks the badge and click of the row.
 */
package com.dy.imsa.msl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dy.imsa.ImTest;
import com.dy.imsa.ImsApp;
import com.dy.imsa.MslActivity;
import com.dy.imsa.R;
import com.dy.imsa.srv.Cmds;
import com.dy.imsa.srv.ImBinder;
import com.dy.imsa.srv.ImDbI;
import com.dy.imsa.srv.ImSrv;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ImCallerJobsTest extends ImTest {

	/** The chat screen the activity opened next, after the command thread answered. */
	ImDbI.MsgG chatOpened(final Activity a) throws Exception {
		// A one-element array lets the lambda keep the intent it finds, since a local it assigns
		// to must be effectively final.
		final Intent[] it = new Intent[1];
		// getNextStartedActivity consumes the intent, so each call sees the next chat opened.
		until(() -> (it[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(MslChatAty.class.getName(), it[0].getComponent().getClassName());
		// The conversation comes as a serializable extra under "MG".
		return (ImDbI.MsgG) it[0].getSerializableExtra("MG");
	}

	@Test
	public void job41_startChatOpensTheChatWithTheReceiver() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Before sign-in startChat refuses at once and returns "未连接".
		assertEquals("未连接", IM.startChat(a, "U-10003"));
		signIn("testing", "<password>");
		assertEquals("", IM.startChat(a, "U-10003"));
		assertEquals("王老师", chatOpened(a).alias_g);
		// The same entry point by numeric uid, with two more arguments; the chat opens for
		// "U-10004".
		assertEquals("", IM.startChat(a, 10004L, true, "blue"));
		assertEquals("U-10004", chatOpened(a).id_g);
		// an unknown user: the starter shows the failure
		assertEquals("", IM.startChat(a, 2L));
		until(() -> "连接失败，请联系客服".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void job42_callWaiterOpensAChatWithAWaiter() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		signIn("testing", "<password>");
		assertEquals("", IM.callWaiter(a));
		ImDbI.MsgG mg = chatOpened(a);
		assertEquals("U-10004", mg.id_g);
		assertEquals("张校长", mg.alias_g);
	}

	@Test
	public void job43_chkUnreadBroadcastsTheUnreadCount() throws Exception {
		// Registered before sign-in so no ON_OUR broadcast is missed.
		listen("ON_OUR");
		ImSrv ims = signIn("testing", "<password>");
		ImsApp.doPcm(IMU + "api/doPcm", ImsApp.login(SSO, "admin1", "123456"), "", Cmds.mine(ims), 0, "通知");
		until(() -> ims.sumUnread() == 1);
		// Clearing drops ON_OUR broadcasts sent while the message arrived, so last sees only the
		// one from chkUnread.
		got.clear();
		IM.chkUnread();
		until(() -> last("ON_OUR") != null);
		// The count is read from the ImSrv.UNREAD extra; -1 would mean the extra is missing.
		assertEquals(1, last("ON_OUR").getIntExtra(ImSrv.UNREAD, -1));
	}

	@Test
	public void job35_conversationListShowsRowsWithBadgesAndOpensTheChat() throws Exception {
		final ImSrv ims = signIn("testing", "<password>");
		Peer p = new Peer(ImsApp.login(SSO, "teacher1", "123456"));
		p.sms("U-10005", "晚上好");
		until(() -> ims.Db().sumNoReadMsg("U-10003") == 1);
		// The commands queued for the incoming message are drained before the list screen is
		// built.
		Cmds.drain(ims);
		// Binding to the app's service class hands back this test's service, so MslActivity reads
		// the data set up above.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(ctx, com.dy.prta.im.ImSrv.class), new ImBinder(ims));
		MslActivity a = Robolectric.buildActivity(MslActivity.class).setup().get();
		// A condition that is always true only runs the main looper once, letting the list fill.
		until(() -> true);
		ListView lv = a.findViewById(R.id.msl_ms);
		View row = null;
		for (int i = 0; i < lv.getCount(); i++) {
			// The row is built again through the adapter, so its text and badge are read without
			// laying out the ListView.
			if ("U-10003".equals(((ImDbI.MsgG) lv.getItemAtPosition(i)).id_g)) row = lv.getAdapter().getView(i, null, lv);
		}
		assertEquals("王老师", ((TextView) row.findViewById(R.id.msl_item_n_title)).getText().toString());
		assertEquals("晚上好", ((TextView) row.findViewById(R.id.msl_item_n_text)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.msl_item_n_notify)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.msl_item_n_notify).getVisibility());
		// Starts at the last position and moves to the row of U-10003 if found, so
		// performItemClick gets a matching position.
		int pos = lv.getAdapter().getCount() - 1;
		for (int i = 0; i < lv.getCount(); i++) if ("U-10003".equals(((ImDbI.MsgG) lv.getItemAtPosition(i)).id_g)) pos = i;
		lv.performItemClick(row, pos, 0);
		assertEquals("U-10003", ((ImDbI.MsgG) shadowOf(a).getNextStartedActivity().getSerializableExtra("MG")).id_g);
		p.close();
	}
}
