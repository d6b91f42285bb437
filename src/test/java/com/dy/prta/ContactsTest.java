/*
 * Tests the contacts tab, the chat it opens, and the log viewer behind a long press on the tab
 * title, against the test server started once per class. rows() flattens the expandable list's
 * texts into one space-separated string. A collapsed list therefore reads as group names with
 * member counts, and expanding a group adds its members after it. pull() performs a
 * pull-to-refresh with raw touch events.
 */
package com.dy.prta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dy.imsa.ImTest.Peer;
import com.dy.imsa.ImsApp;
import com.dy.imsa.msl.MslChatAty;
import com.dy.imsa.srv.ImSrv;
import com.dy.prta.activity.CheckLogActivity;
import com.dy.prta.activity.CheckLogDetailActivity;
import com.dy.prta.activity.MainActivity;
import com.dy.sso.activity.LoginActivity;
import com.dy.sso.util.Dysso;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;

/** Jobs 24 and 25: the contacts tab, a chat with a contact, the hidden log viewer. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    final ShellTest shell = new ShellTest();

    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    @Before
    public void fresh() throws Exception {
        shell.fresh();
    }

    @After
    public void stop() throws Exception {
        shell.stop();
    }

    static ExpandableListView list() throws Exception {
        // find returns the pull-to-refresh wrapper, and the ExpandableListView inside it is taken
        // from getRefreshableView.
        return ((PullToRefreshExpandableListView) Start.find("@address_list_listview")).getRefreshableView();
    }

    /** The texts of the contact rows shown. */
    static String rows() throws Exception {
        StringBuilder b = new StringBuilder();
        for (TextView t : Start.texts(list())) b.append(t.getText()).append(' ');
        return b.toString().trim();
    }

    /** Pulls the list down and lets it go. */
    static void pull() throws Exception {
        View ptr = Start.find("@address_list_listview");
        // All events share one time stamp. After the down at y 50, 13 moves step by 60 from y 80
        // to 800, then the up at 800 releases the pull and settle lets the reload finish.
        long t = SystemClock.uptimeMillis();
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 80; y <= 800; y += 60) ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 800, 0));
        Start.settle();
    }

    @Test
    public void job24ContactsTabListsTheGroupsAndAContactTapOpensTheChat() throws Exception {
        ShellTest.main("10002");
        // Allows up to 500 settle rounds for the IM service to sign its user in, so the chat has a
        // signed-in sender.
        for (int i = 0; i < 500 && !ImSrv.SRV.Srvs().isUsrLi(); i++) Start.settle();
        Start.tap("通讯录");
        Start.settle();
        assertEquals("老师 2 同学家长 2 学校 1", rows());
        Start.tap("老师");
        Start.settle();
        assertEquals("老师 2 王老师 测试老师 同学家长 2 学校 1", rows());

        // The peer signs in before the chat opens, so it is connected when the message is sent.
        Peer teacher = new Peer(ImsApp.login(com.dy.imsa.ImTest.SSO, "teacher1", "123456"));
        Start.tap("王老师");
        Start.settle();
        ShellTest.assertTop(MslChatAty.class);
        ((EditText) Start.find("@msl_chat_input")).setText("王老师您好");
        Start.tap("@msl_chat_send");
        while (!"王老师您好".equals(teacher.next().get("c").getAsString())) ;
        teacher.close();
    }

    @Test
    public void signedOutTabAsksForSignInRefreshReloadsAndARefusalShowsTheEmptyView() throws Exception {
        MainActivity a = ShellTest.main("10002");
        // With the token deleted, opening the tab starts sign-in, and signing in as teacher1 loads
        // that user's groups.
        Dysso.createInstance(a).deleteToken();
        Start.tap("通讯录");
        Start.settle();
        ShellTest.signInHere("teacher1");
        assertEquals("同事 1 学生家长 1 学校 1", rows());
        Dysso.isShowing = false; // as the finished sign-in screen's onPause does

        // A second sign-in screen is pushed to sign in as admin1, and a pull reloads the list for
        // that user.
        Start.stack.add(Robolectric.setupActivity(LoginActivity.class));
        ShellTest.signInHere("admin1");
        pull();
        assertEquals("老师 2", rows());

        // a token the server dropped: the reply is refused, the list gives way to the empty view
        ShellTest.get("/sso/api/logout?token=" + Dysso.getToken());
        pull();
        ShellTest.assertTop(LoginActivity.class);
        assertEquals(View.GONE, a.findViewById(R.id.address_list_listview).getVisibility());
        assertNotNull(Start.find(a.getWindow().getDecorView(), "暂无联系人"));
    }

    @Test
    public void job25LongPressOnTheTitleListsTheLogFilesAndATapShowsOne() throws Exception {
        ShellTest.main("10002");
        Start.tap("通讯录");
        Start.settle();
        Start.find("@ic_chat_header_tv").performLongClick();
        Start.settle();
        ShellTest.assertTop(CheckLogActivity.class);
        // Before any log directory exists, the viewer toasts a read failure.
        assertEquals("读取失败！", ShadowToast.getTextOfLatestToast());
        Start.tap("@ic_check_log_back");
        Start.settle();

        // Logs are read from files/_log_ beside the external cache directory. notes.txt checks
        // that only .log files are listed, and old.log gets an earlier modification time.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir().getParentFile(), "files/_log_");
        dir.mkdirs();
        Files.writeString(new File(dir, "new.log").toPath(), "第二天的日志");
        Files.writeString(new File(dir, "old.log").toPath(), "第一天的日志");
        Files.writeString(new File(dir, "notes.txt").toPath(), "x");
        new File(dir, "old.log").setLastModified(1_600_000_000_000L);
        Start.find("@ic_chat_header_tv").performLongClick();
        Start.settle();
        assertEquals("读取成功！", ShadowToast.getTextOfLatestToast());
        String files = "";
        for (TextView t : Start.texts(Start.find("@check_log_listview"))) files += t.getText() + "|";
        // Each file adds its name and its modification time. old.log, whose time was set earlier,
        // must come before new.log, and notes.txt must not appear.
        assertTrue(files, files.matches("old\\.log\\|2020-09-1\\d \\d\\d:\\d\\d:\\d\\d\\|new\\.log\\|\\d{4}-[^|]+\\|"));

        // Tapping a file opens the detail screen with its content, and its back button returns to
        // the list.
        Start.tap("new.log");
        Start.settle();
        ShellTest.assertTop(CheckLogDetailActivity.class);
        assertEquals("第二天的日志", ((TextView) Start.find("@check_log_detail_text")).getText().toString());
        Start.tap("@ic_check_log_detail_back");
        Start.settle();
        ShellTest.assertTop(CheckLogActivity.class);
    }
}
