/*
 * Tests the chat screen MslChatAty against StandInServer with testing (U-10005) signed in and
 * teacher1 (U-10003) as a Peer: text, picked images and files, refused and failed sends with
 * resend, received files and images, the gallery, group info and two info screens. signIn stores
 * the session in DataHelper, starts and signs in the service and lets bindService return its
 * binder, so the screens reach it. open starts a chat through IM.startChat and builds the activity
 * from the intent that came out. The helpers read this user's messages from the service database,
 * and because that database keeps messages left by earlier tests, matches go by text or message
 * id.
 */
package com.dy.imsa.msl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dy.db.DataHelper;
import com.dy.db.UserInfo;
import com.dy.imsa.ImTest;
import com.dy.imsa.ImsApp;
import com.dy.imsa.R;
import com.dy.imsa.srv.ImDbI;
import com.dy.imsa.srv.ImSrv;
import com.dy.imsa.util.IMFileUtils;
import com.google.gson.Gson;

import org.cny.awf.net.http.f.FInfo;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import standin.ImServer;

public class MslChatJobsTest extends ImTest {
	ImSrv ims;
	Peer peer;

	/**
	 * testing (U-10005) signed in and its session stored as the sign-in screen stores it, then the
	 * service, whose binder bindService hands over; teacher1 (U-10003) as the peer.
	 */
	void signIn() throws Exception {
		// The session is saved in DataHelper before the service starts, in the form the sign-in
		// screen saves it.
		final String tk = ImsApp.login(SSO, "testing", "<password>");
		UserInfo u = new UserInfo();
		u.setUserId(10005);
		u.setToken(tk);
		DataHelper dh = new DataHelper(ctx);
		dh.SaveUserInfo(u);
		dh.close();
		ims = start(Robolectric.buildService(com.dy.prta.im.ImSrv.class));
		until(() -> ims.Srvs().getCons() == 12);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("SSO").putExtra("token", tk));
		// Besides the user count, it waits until the database's own record is U-10005, so sent can
		// filter by that id.
		until(() -> ims.Srvs().getUsrs() == 31 && ims.Db().findMine() != null
				&& "U-10005".equals(ims.Db().findMine().id_g));
		// From here on any bindService for ImSrv.CLS gets this service's binder.
		shadowOf((Application) ctx).setComponentNameAndServiceForBindService(new ComponentName(ctx, ImSrv.CLS),
				ims.onBind(null));
		peer = new Peer(ImsApp.login(SSO, "teacher1", "123456"));
	}

	@After
	public void closePeer() throws Exception {
		// The peer's socket is closed after each test, even a failed one.
		if (peer != null) peer.close();
	}

	/** The chat screen as IM.startChat, called from a screen, opens it. */
	MslChatAty open(String r) throws Exception {
		final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// "" means the start was accepted; the chat intent comes later from the command thread.
		assertEquals("", IM.startChat(caller, r));
		final Intent[] it = new Intent[1];
		until(() -> (it[0] = shadowOf(caller).getNextStartedActivity()) != null);
		final MslChatAty a = Robolectric.buildActivity(MslChatAty.class, it[0]).setup().get();
		// The chat view only works once its binding has given it the service.
		until(() -> a.cview.ims != null);
		return a;
	}

	View row(MslChatAty a, int i) {
		// Builds a fresh row view from the adapter, without laying out the list.
		return a.cview.mca.getView(i, null, a.cview.cls);
	}

	/** The stand-in server keeps what earlier tests left unread, so a conversation is searched by text. */
	boolean has(String g, String text) {
		for (ImDbI.MsgG m : ims.Db().listMsgGs(g)) if (text.equals(new String(m.c))) return true;
		return false;
	}

	/** This user's messages in conversation g. */
	List<ImDbI.MsgG> sent(String g) {
		List<ImDbI.MsgG> ms = new ArrayList<ImDbI.MsgG>();
		// Only messages whose sender is U-10005 count.
		for (ImDbI.MsgG m : ims.Db().listMsgGs(g)) if ("U-10005".equals(m.s)) ms.add(m);
		return ms;
	}

	ImDbI.MsgG lastMsg(String g) {
		List<ImDbI.MsgG> ms = sent(g);
		// Throws on an empty list, so callers inside until put a size check first, and && skips
		// this call until that check holds.
		return ms.get(ms.size() - 1);
	}

	View rowOf(MslChatAty a, String mid) {
		for (int i = 0; i < a.cview.mca.getCount(); i++) {
			Object o = a.cview.mca.getItem(i);
			// Items that are not MsgG are skipped; null comes back when no row has the id.
			if (o instanceof ImDbI.MsgG && mid.equals(((ImDbI.MsgG) o).i)) return row(a, i);
		}
		return null;
	}

	@Test
	public void job36_chatFromStartChatShowsHistoryAndSendsText() throws Exception {
		signIn();
		peer.sms("U-10005", "你好");
		until(() -> has("U-10003", "你好"));
		MslChatAty a = open("U-10003");
		// The count before sending; one more row is expected once the reply has been written.
		final int n = a.cview.mca.getCount();
		assertEquals("你好", ((TextView) row(a, n - 1).findViewById(R.id.msl_chat_item_msg_content)).getText().toString());
		// Opening the conversation sets its unread count to 0.
		assertEquals(0, ims.Db().sumNoReadMsg("U-10003").intValue());
		a.cview.input.setText("收到");
		// Typed text makes the send button visible.
		assertEquals(View.VISIBLE, a.cview.ib_send.getVisibility());
		a.cview.ib_send.performClick();
		assertEquals("收到", peer.next().get("c").getAsString());
		// Waits until this user's last message in the conversation has status 16, after the peer
		// has received it.
		until(() -> lastMsg("U-10003").status == 16);
		assertEquals(n + 1, a.cview.mca.getCount());
		// Sending also empties the input box.
		assertEquals("", a.cview.input.getText().toString());
	}

	@Test
	public void job37_pickedImageAndFileAreUploadedAndDelivered() throws Exception {
		signIn();
		MslChatAty a = open("U-10003");
		File png = png("a.png");
		a.cview.sendPhoto.performClick();
		// The photo button starts ACTION_GET_CONTENT for a result, and the picked file is handed
		// back through receiveResult.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		until(() -> sent("U-10003").size() == 1 && lastMsg("U-10003").status == 16);
		// Images reach the peer as type 2 and files as type 3, and the stored content names the
		// uploaded file.
		assertEquals(2, peer.next().get("t").getAsInt());
		assertTrue(new String(lastMsg("U-10003").c).contains("a.png"));
		File txt = new File(ctx.getCacheDir(), "b.txt");
		FileOutputStream out = new FileOutputStream(txt);
		out.write("hello".getBytes());
		out.close();
		a.cview.sendFile(Uri.fromFile(txt), txt.getPath());
		until(() -> sent("U-10003").size() == 2 && lastMsg("U-10003").status == 16);
		assertEquals(3, peer.next().get("t").getAsInt());
	}

	@Test
	public void job37_fileOver100MBOrMissingIsRefused() throws Exception {
		signIn();
		MslChatAty a = open("U-10003");
		File big = new File(ctx.getCacheDir(), "big.bin");
		RandomAccessFile f = new RandomAccessFile(big, "rw");
		// 100 × 1024 × 1024 + 1 = 104857601 bytes, one byte over the limit.
		f.setLength(100L * 1024 * 1024 + 1);
		f.close();
		a.cview.sendFile(Uri.fromFile(big), big.getPath());
		assertEquals("文件大小不能超过100M", ShadowToast.getTextOfLatestToast());
		// A file that does not exist, with no path given, is refused with "文件不存在".
		a.cview.sendFile(Uri.fromFile(new File(ctx.getCacheDir(), "none.txt")), null);
		assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
		// Neither refusal stores a message.
		assertTrue(sent("U-10003").isEmpty());
	}

	@Test
	public void job37_refusedUploadMarksTheRow32() throws Exception {
		signIn();
		MslChatAty a = open("U-10003");
		// the server forgets the session, so it refuses the upload
		new java.net.URL(HOST + "/sso/api/logout?token=" + ImDbI.loadUsrToken_(ctx)).openStream().close();
		File png = png("c.png");
		a.cview.sendFile(Uri.fromFile(png), png.getPath());
		until(() -> sent("U-10003").size() == 1 && lastMsg("U-10003").status == 32);
		// The list is rebuilt so the row shows the status stored for the message.
		a.cview.refresh();
		assertEquals(View.VISIBLE, rowOf(a, lastMsg("U-10003").i).findViewById(R.id.msl_chat_item_msg_status).getVisibility());
	}

	@Test
	public void job38_failedMessageShowsResendMarkAndResendDelivers() throws Exception {
		signIn();
		MslChatAty a = open("U-10003");
		// The server is brought back up in finally even when the wait fails, so later tests get a
		// working server.
		ImServer.get().down();
		try {
			a.cview.input.setText("重发");
			a.cview.ib_send.performClick();
			until(() -> sent("U-10003").size() == 1 && lastMsg("U-10003").status == 32);
		} finally {
			ImServer.get().up();
		}
		final String mid = lastMsg("U-10003").i;
		// the peer's message arriving shows the service is connected and signed in again
		peer.close();
		peer = new Peer(ImsApp.login(SSO, "teacher1", "123456"));
		peer.sms("U-10005", "在吗");
		until(() -> has("U-10003", "在吗"));
		a.cview.refresh();
		View status = rowOf(a, mid).findViewById(R.id.msl_chat_item_msg_status);
		assertEquals(View.VISIBLE, status.getVisibility());
		// Clicking the status mark opens the dialog with the send-again button.
		status.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(R.id.dialog_fullscreen_white_send_again).performClick();
		// The resent message reaches 16 and arrives at the peer.
		until(() -> ims.Db().findByMid(mid).status == 16);
		assertEquals("重发", peer.next().get("c").getAsString());
		// only a message at 8 or 32 is sent again
		try {
			// doReSms of a message at 16 must throw and leave the status as it was.
			ims.doReSms(mid);
			fail();
		} catch (Exception e) {
			assertEquals(16, ims.Db().findByMid(mid).status);
		}
	}

	/** The peer sends back, as its own message of type t, the content of this user's n-th sent message. */
	ImDbI.MsgG echo(int t, final int n) throws Exception {
		// Waits for this user's n-th message to reach 16, then takes its content.
		until(() -> sent("U-10003").size() == n && lastMsg("U-10003").status == 16);
		final String c = new String(lastMsg("U-10003").c);
		// Consumes the push of this user's own message so a later next does not return it.
		peer.next();
		peer.call("{\"cmd\":\"sms\",\"r\":[\"U-10005\"],\"t\":" + t + ",\"c\":"
				+ new Gson().toJson(c).replace("{", "\\u007b") + "}");
		final ImDbI.MsgG[] got = new ImDbI.MsgG[1];
		until(() -> {
			// The echo is found by sender U-10003 and identical content.
			for (ImDbI.MsgG m : ims.Db().listMsgGs("U-10003")) if ("U-10003".equals(m.s) && c.equals(new String(m.c))) got[0] = m;
			return got[0] != null;
		});
		return got[0];
	}

	@Test
	public void job39_receivedFileDownloadsAndOpensAndImageOpensInGallery() throws Exception {
		signIn();
		MslChatAty a = open("U-10003");
		File txt = new File(ctx.getCacheDir(), "c.txt");
		FileOutputStream out = new FileOutputStream(txt);
		out.write("hello".getBytes());
		out.close();
		a.cview.sendFile(Uri.fromFile(txt), txt.getPath());
		ImDbI.MsgG f = echo(3, 1);
		final String url = FInfo.fromJson(new String(f.c)).getUrl();
		a.cview.refresh();
		View file = rowOf(a, f.i).findViewById(R.id.msl_chat_item_msg_content_layout);
		file.performClick();
		// The positive button of the first dialog starts the download, which until waits for
		// through the cache path.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_button_positive).performClick();
		until(() -> IMFileUtils.getFileCachePath(url) != null);
		file.performClick();
		// Once the file is cached, the second click's dialog offers to open it through ACTION_VIEW
		// on the cached path.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_for_message_file_open).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(IMFileUtils.getFileCachePath(url), view.getData().getPath());
		a.cview.sendImg(Uri.fromFile(png("d.png")), null);
		ImDbI.MsgG p = echo(2, 2);
		final String img = FInfo.fromJson(new String(p.c)).getUrl();
		a.cview.refresh();
		View photo = rowOf(a, p.i).findViewById(R.id.msl_chat_item_msg_content_layout);
		// The received image is cached without a click, and clicking it opens GalleryActivity with
		// the cached path among its images.
		until(() -> IMFileUtils.getFileCachePath(img) != null);
		photo.performClick();
		Intent gallery = shadowOf(a).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertTrue(gallery.getStringArrayListExtra(GalleryActivity.IMG_PATHS).contains(IMFileUtils.getFileCachePath(img)));
	}

	@Test
	public void job39_galleryPagesThroughImages() throws Exception {
		ArrayList<String> paths = new ArrayList<String>();
		for (int i = 0; i < 3; i++) paths.add(png("g" + i + ".png").getPath());
		Intent it = new Intent(ctx, GalleryActivity.class).putStringArrayListExtra(GalleryActivity.IMG_PATHS, paths);
		GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class, it.putExtra(GalleryActivity.IMG_INDEX, 1)).setup().get();
		TextView pages = (TextView) g.findViewById(R.id.msl_chat_gallery_pages);
		// The page label is one-based, so index 1 of three shows "2/3".
		assertEquals("2/3", pages.getText().toString());
		((ViewPager) g.findViewById(R.id.msl_chat_gallery_view_pager)).setCurrentItem(2);
		assertEquals("3/3", pages.getText().toString());
		// Index 3 is past the last image, and the label shows "1/3".
		g = Robolectric.buildActivity(GalleryActivity.class, it.putExtra(GalleryActivity.IMG_INDEX, 3)).setup().get();
		assertEquals("1/3", ((TextView) g.findViewById(R.id.msl_chat_gallery_pages)).getText().toString());
		it.putStringArrayListExtra(GalleryActivity.IMG_PATHS, new ArrayList<String>());
		// An empty path list makes the gallery finish at once.
		assertTrue(Robolectric.buildActivity(GalleryActivity.class, it).setup().get().isFinishing());
	}

	@Test
	public void job40_groupInfoListsTheMembersTheServerHolds() throws Exception {
		signIn();
		// teacher1 makes a group with uids 10005 and 10006.
		final String g = ImsApp.addChatGrp(IMU + "add-chat-grp", ImsApp.login(SSO, "teacher1", "123456"), "10005,10006");
		// the group chat opens from its conversation, which its first message makes
		peer.sms(g, "大家好");
		until(() -> ims.Db().find(g, 1) != null);
		MslChatAty a = Robolectric.buildActivity(MslChatAty.class,
				new Intent(ctx, MslChatAty.class).putExtra("MG", ims.Db().find(g, 1))).setup().get();
		until(() -> a.cview.ims != null);
		// Only a group chat shows the group button, and its click starts MslChatGroupAty through
		// the application.
		assertEquals(View.VISIBLE, a.cview.groupBtn.getVisibility());
		a.cview.groupBtn.performClick();
		Intent it = shadowOf((Application) ctx).getNextStartedActivity();
		final MslChatGroupAty ga = Robolectric.buildActivity(MslChatGroupAty.class, it).setup().get();
		final GridView teachers = (GridView) ga.findViewById(R.id.msl_chat_group_course_teacher_gridview);
		GridView students = (GridView) ga.findViewById(R.id.msl_chat_group_course_student_gridview);
		until(() -> teachers.getAdapter() != null);
		// The screen lists two teachers and one student, named "陈家长".
		assertEquals(2, teachers.getAdapter().getCount());
		assertEquals(1, students.getAdapter().getCount());
		TextView name = (TextView) students.getAdapter().getView(0, null, students)
				.findViewById(R.id.msl_chat_group_teacher_grid_item_tv);
		assertEquals("陈家长", name.getText().toString());
		// a seeded course group answers its course too
		peer.sms("G-9001", "上课了");
		until(() -> ims.Db().find("G-9001", 1) != null);
		// The same intent is reused with the seeded group G-9001 added under "mg", and the course
		// name shown is checked.
		it.putExtra("mg", ims.Db().find("G-9001", 1));
		final TextView course = (TextView) Robolectric.buildActivity(MslChatGroupAty.class, it).setup().get()
				.findViewById(R.id.msl_chat_group_course_now_name_tv);
		until(() -> "初中数学同步辅导".equals(course.getText().toString()));
	}

	@Test
	public void job49_studentInfoScreensOpenWithTheirLists() {
		MslChatGuideStudyInfoAty gs = Robolectric.buildActivity(MslChatGuideStudyInfoAty.class).setup().get();
		ListView courses = (ListView) gs.findViewById(R.id.guide_study_course_listview);
		// The course list stays hidden until the course name is clicked, shows three courses, and
		// hides again when the shadow layer is clicked.
		assertEquals(View.GONE, courses.getVisibility());
		gs.findViewById(R.id.guide_study_course_name).performClick();
		assertEquals(View.VISIBLE, courses.getVisibility());
		assertEquals(3, courses.getAdapter().getCount());
		gs.findViewById(R.id.guide_study_shadow_layout).performClick();
		assertEquals(View.GONE, courses.getVisibility());
		MslChatHelpStudyInfoAty hs = Robolectric.buildActivity(MslChatHelpStudyInfoAty.class).setup().get();
		assertEquals(View.VISIBLE, hs.findViewById(R.id.guess_interest_item_swipelayout).findViewWithTag("right").getVisibility());
	}

	File png(String name) throws Exception {
		File f = new File(ctx.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		// Writes a 40 × 30 ARGB_8888 bitmap as PNG at quality 100 into the cache directory.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}
}
