/*
 * Drives the IM service end to end under Robolectric against the test IM server. Each test starts
 * or signs in an ImSrv through the ImTest helpers and uses a Peer signed in as another account to
 * send or receive. It then polls with until() until the service's database and command queue reach
 * the expected state. An ec() of zero on the command handler is taken as the sign that queued work
 * has run, so assertions on stored messages, unread sums and broadcasts follow that wait.
 * Broadcasts registered with listen() are read back with last().
 */
package com.dy.imsa.srv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dy.imsa.ImTest;
import com.dy.imsa.ImsApp;

import org.cny.awf.net.http.f.F;
import org.cny.awf.net.http.f.FInfo;
import org.cny.jwf.im.Msg;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import standin.ImServer;

public class ImSrvJobsTest extends ImTest {

	@Test
	public void job32_startsConnectsAndSignsInAnonymously() throws Exception {
		listen("ON_ULI");
		final ImSrv ims = start(Robolectric.buildService(ImSrv.class));
		// Waits for both the ON_ULI broadcast and mine, since the asserts below need each of them;
		// code 0 is the expected result of the anonymous sign-in.
		until(() -> last("ON_ULI") != null && ims.mine != null);
		assertEquals(0, last("ON_ULI").getIntExtra("code", -1));
		assertEquals(12, ims.Srvs().getCons());
		assertEquals(31, ims.Srvs().getUsrs());
		assertTrue(ims.mine.id_g.startsWith("U-"));
		// The anonymous id must carry the U- prefix and match the row that findMine reads from the
		// local database.
		assertEquals(ims.mine.id_g, ims.Db().findMine().id_g);
	}

	@Test
	public void job33_switchesUserAfterSignIn() throws Exception {
		// The group is created by another account before this sign-in, so the contact sync that
		// follows it has a group to pull in.
		String g = ImsApp.addChatGrp(IMU + "add-chat-grp", ImsApp.login(SSO, "teacher1", "123456"), "10005");
		final ImSrv ims = signIn("testing", "<password>");
		assertEquals("U-10005", ims.mine.id_g);
		// contact sync: the group and its other member
		until(() -> ims.Db().find(g, 1) != null);
		assertEquals("王老师", ims.Db().find("U-10003", 1).alias_g);
		ims.Db().add(new Msg("U-10006", "U-10005", 0, "old".getBytes(), 0));
		// Switching to another user must drop the previous user's data: the message inserted
		// straight into the database and the synced group are both gone afterwards.
		signIn("admin1", "123456");
		assertEquals("U-10004", ims.mine.id_g);
		assertTrue(ims.Db().listMsgS("U-10006").isEmpty());
		assertNull(ims.Db().find(g, 1));
	}

	@Test
	public void job34_receivesStoresCountsAndNotifies() throws Exception {
		listen("ON_OUR", "ON_NMB");
		final ImSrv ims = signIn("testing", "<password>");
		Peer p = new Peer(ImsApp.login(SSO, "teacher1", "123456"));
		p.sms("U-10005", "你好");
		p.sms("U-10005", "在吗");
		// Waiting on both the stored count and an empty command queue keeps the unread broadcast
		// and the notification asserts from racing the handler.
		until(() -> ims.Db().listMsgS("U-10003").size() == 2 && ims.cmdh.ec() == 0);
		assertEquals(2, ims.Db().sumNoReadMsg("U-10003").intValue());
		assertEquals(2, last("ON_OUR").getIntExtra("unread", -1));
		assertNotNull(last("ON_NMB"));
		// the second message, in a known conversation that is not open, raises the notification
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the NOTIFY_ID of the library's base service. Its tap
		// intent must open MainActivity with the sender id in the notify extra.
		Notification n = shadowOf(nm).getNotification(org.cny.awf.im.ImSrv.NOTIFY_ID);
		assertEquals("在吗", shadowOf(n).getContentText().toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("com.dy.prta.activity.MainActivity", tap.getComponent().getClassName());
		assertEquals("U-10003", tap.getStringExtra("notify"));
		p.close();
	}

	@Test
	public void job34_sendsToTheOtherUser_8to16_and32WhenServerDown() throws Exception {
		final ImSrv ims = signIn("testing", "<password>");
		Peer p = new Peer(ImsApp.login(SSO, "teacher1", "123456"));
		// doSms returns the message id at once with status 8. Once the peer has the text, the
		// status becomes 16; with the server down, the second send ends at 32.
		final String mid = ims.doSms("U-10003", "hi");
		assertEquals(8, ims.Db().findByMid(mid).status);
		assertEquals("hi", p.next().get("c").getAsString());
		until(() -> ims.Db().findByMid(mid).status == 16);
		ImServer.get().down();
		try {
			final String mid2 = ims.doSms("U-10003", "lost");
			until(() -> ims.Db().findByMid(mid2).status == 32);
		} finally {
			// up() runs in finally so that a failed wait does not leave the server down for later
			// tests.
			ImServer.get().up();
		}
		p.close();
	}

	@Test
	public void fileMessageIsUploadedThenSent() throws Exception {
		final ImSrv ims = signIn("testing", "<password>");
		Peer p = new Peer(ImsApp.login(SSO, "teacher1", "123456"));
		File f = new File(ctx.getCacheDir(), "a.txt");
		Files.write(f.toPath(), "文件内容".getBytes(StandardCharsets.UTF_8));
		// Type 3 with an F file part makes doSms upload the file before sending. The peer receives
		// FInfo JSON whose URL serves the uploaded bytes, and the same URL is stored as the
		// message body.
		final String mid = ims.doSms("U-10003", 3, F.create("file", f));
		// upload callbacks come on the main thread
		until(() -> ims.Db().findByMid(mid).status == 16);
		FInfo fi = FInfo.fromJson(p.next().get("c").getAsString());
		assertEquals("a.txt", fi.getName());
		try (InputStream in = new URL(fi.getUrl()).openStream()) {
			assertEquals("文件内容", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertEquals(fi.getUrl(), FInfo.fromJson(new String(ims.Db().findByMid(mid).c)).getUrl());
		p.close();
	}

	@Test
	public void duplicatePushesAreDropped() throws Exception {
		final ImSrv ims = signIn("testing", "<password>");
		Peer p = new Peer(ImsApp.login(SSO, "teacher1", "123456"));
		p.sms("U-10005", "once");
		// the server pushes what is not acknowledged again on ur
		ims.doUr();
		ims.doUr();
		Thread.sleep(300);
		until(() -> ims.cmdh.ec() == 0);
		assertEquals(1, ims.Db().listMsgS("U-10003").size());
		assertEquals(1, ims.sumUnread());
		// the read receipt went out: the server keeps it no more
		Peer again = new Peer(ImDbI.loadUsrToken_(ctx));
		again.call("{\"cmd\":\"ur\"}");
		assertFalse(again.pushed.contains("once"));
		again.close();
		p.close();
	}

	@Test
	public void groupAndDirectConversationsAndUnreadSums() throws Exception {
		final ImSrv ims = signIn("testing", "<password>");
		String tk = ImsApp.login(SSO, "teacher1", "123456");
		final String g = ImsApp.addChatGrp(IMU + "add-chat-grp", tk, "10005,10004");
		Peer p = new Peer(tk);
		p.sms(g, "大家好");
		p.sms("U-10005", "私聊");
		until(() -> ims.Db().listMsgS("U-10003").size() == 2 && ims.cmdh.ec() == 0);
		// The group message is stored under the group id and the direct one under the sender's id.
		// Each adds one to sumUnread, so 2 falls to 1 once the group is marked read.
		List<ImDbI.MsgG> gs = ims.Db().listMsgGs(g);
		assertEquals(1, gs.size());
		assertEquals("大家好", new String(gs.get(0).c));
		assertEquals("私聊", new String(ims.Db().listMsgGs("U-10003").get(0).c));
		assertEquals(1, ims.Db().sumNoReadMsg(g).intValue());
		assertEquals(2, ims.sumUnread());
		ims.Db().markReaded(g);
		assertEquals(1, ims.sumUnread());
		// own sends are not unread
		ims.doSms(g, "收到");
		until(() -> ims.cmdh.ec() == 0);
		assertEquals(1, ims.sumUnread());
		p.close();
	}

	@Test
	public void refusedTokenEndsInErrorAndSignInAgain() throws Exception {
		listen("ON_ULI");
		// Starts the app's subclass of the service and sends the SSO broadcast with an unknown
		// token. The refusal arrives as ON_ULI code 301, the user stays signed out, and the
		// sign-in screen is started.
		final ImSrv ims = start(Robolectric.buildService(com.dy.prta.im.ImSrv.class));
		until(() -> ims.Srvs().getCons() == 12);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("SSO").putExtra("token", "nosuchtoken"));
		until(() -> last("ON_ULI") != null);
		assertEquals(301, last("ON_ULI").getIntExtra("code", -1));
		assertFalse(ims.Srvs().isUsrLi());
		assertEquals("com.dy.sso.activity.LoginActivity", shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
