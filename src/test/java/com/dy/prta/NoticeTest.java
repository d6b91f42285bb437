/*
 * Drives the homework, class-notice and school-notice send screens under Robolectric against a
 * local server that is started once for the class. The helpers are meant to be chained in order:
 * signIn stores a token through the real sign-in screen, open builds a send screen, pickSchool (or
 * openRange followed by next) fills its range by running the range screen and handing its result
 * back, type fills title and content, and sendAndExpect taps send and waits for a toast. imNotice
 * then signs the recipient in to the IM socket and reads the pushed notice back, which
 * assertNotice checks field by field. The last test drives the range adapter's selection rules
 * directly, with no server or activity.
 */
package com.dy.prta;

import static com.dy.sso.SignInTest.waitFor;
import static com.dy.sso.SignInTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dy.prta.activity.SendClassNotifyActivity;
import com.dy.prta.activity.SendHomeworkActivity;
import com.dy.prta.activity.SendNotifyRangeActivity;
import com.dy.prta.activity.SendSchoolNotifyActivity;
import com.dy.prta.adapter.SendNotifyRangeExpandableAdapter;
import com.dy.prta.pojo.SendNotifyRange;
import com.dy.prta.pojo.SendNotifyRangeExpandable;
import com.dy.sso.activity.LoginActivity;
import com.dy.sso.config.Config;
import com.dy.sso.util.Dysso;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** Jobs 10-13: send homework, class and school notices to a range picked from the organisation tree. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    /**
     * Runs once per class, so every test here shares one server and whatever state earlier tests
     * left on it.
     */
    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    @Before
    public void reset() {
        // Dysso.isShowing is static and outlives a test, so it is cleared before each one;
        // otherwise a flag left set by an earlier test would carry into the next.
        Dysso.isShowing = false;
    }

    /** Signs in through the sign-in screen. */
    static void signIn(String usr) throws InterruptedException {
        // Only create() is run, which is enough to reach the fields and click the button; the
        // screen is never resumed.
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).create().get();
        l.username.setText(usr);
        l.password.setText("123456");
        l.loginBtn.performClick();
        // The login request finishes off the main thread, so this polls until Dysso holds a token.
        // Every account used in these tests shares the same password.
        waitFor(() -> Dysso.getToken() != null);
    }

    static <T extends Activity> T open(Class<T> cls) {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out before any findViewById or click.
        return Robolectric.buildActivity(cls).setup().get();
    }

    /**
     * All three send screens use the same title and content ids, which is what lets inputRules
     * loop one helper over each of them.
     */
    static void type(Activity a, String title, String content) {
        ((EditText) a.findViewById(R.id.send_homework_title_et)).setText(title);
        ((EditText) a.findViewById(R.id.send_homework_content_et)).setText(content);
    }

    /** Taps the range row and waits for the range screen that it opens. */
    static SendNotifyRangeActivity openRange(Activity a) throws InterruptedException {
        a.findViewById(R.id.send_homework_send_range_layout).performClick();
        // The click starts the range screen for a result; peek leaves the recorded start in place,
        // so the following line can still consume it.
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        // Building the range screen from the very intent the send screen made carries over
        // whatever it packed into it, such as the earlier choice that job13 reads back.
        return Robolectric.buildActivity(SendNotifyRangeActivity.class, i).setup().get();
    }

    /** "Next" on the range screen, its result handed back to the send screen. */
    static Intent next(Activity a, SendNotifyRangeActivity r) {
        // The range screen must finish with RESULT_OK. Its result intent is then delivered to the
        // send screen, and the main looper is idled so the posted update to the range label runs
        // before the caller reads it.
        r.findViewById(R.id.send_notify_range_next).performClick();
        assertTrue(r.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        Intent res = shadowOf(r).getResultIntent();
        shadowOf(a).receiveResult(r.getIntent(), Activity.RESULT_OK, res);
        shadowOf(Looper.getMainLooper()).idle();
        return res;
    }

    static ExpandableListView tree(SendNotifyRangeActivity r) {
        return r.findViewById(R.id.send_notify_range_expandablelistview);
    }

    /** Picks the first school as a whole. */
    static void pickSchool(Activity a) throws InterruptedException {
        SendNotifyRangeActivity r = openRange(a);
        // getChildAt(0) is the first visible row, the first group. Tapping its button layout
        // selects the group as a whole, as rangeSelectionRules shows.
        tree(r).getChildAt(0).findViewById(R.id.send_notify_range_item_btn_layout).performClick();
        next(a, r);
        assertEquals("实验小学", ((TextView) a.findViewById(R.id.send_homework_send_range_tv)).getText().toString());
    }

    static void sendAndExpect(Activity a, String toast) throws InterruptedException {
        // Earlier toasts are cleared first, so waitForToast cannot match a stale one. In
        // inputRules the first two cases expect the same text back to back, so without this reset
        // the second case would pass on the first case's toast.
        ShadowToast.reset();
        a.findViewById(R.id.send_homework_send_tv).performClick();
        waitForToast(toast);
    }

    /** Signs usr in to the IM server and waits for the notice with this title that it pushes. */
    static JsonObject imNotice(String usr, String title) throws Exception {
        // Fetches a token over a POST of its own, separate from the app's Dysso session, so the
        // recipient can differ from the sender.
        HttpURLConnection h = (HttpURLConnection) new URL(Config.LoginAddr() + "?usr=" + usr + "&pwd=123456").openConnection();
        h.setRequestMethod("POST");
        String tok = JsonParser.parseString(new String(h.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("data").get("token").getAsString();
        // The port comes from a system property, with a fixed default.
        try (Socket s = new Socket("127.0.0.1", Integer.getInteger("standin.imPort", 18081))) {
            // With a 10-second read timeout, readLine throws if no further line arrives, so a
            // missing notice fails the test instead of hanging it.
            s.setSoTimeout(10000);
            // Sends two newline-terminated JSON commands in one write; the first carries the
            // token.
            s.getOutputStream().write(("{\"cmd\":\"li\",\"id\":1,\"token\":\"" + tok + "\"}\n{\"cmd\":\"ur\",\"id\":2}\n")
                    .getBytes(StandardCharsets.UTF_8));
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            // Lines without an "m" object are skipped. The "c" field of m is itself a JSON string,
            // so it is parsed a second time to reach the title.
            for (String line; (line = in.readLine()) != null; ) {
                JsonObject m = JsonParser.parseString(line).getAsJsonObject().getAsJsonObject("m");
                if (m != null && JsonParser.parseString(m.get("c").getAsString()).getAsJsonObject().get("title").getAsString().equals(title)) {
                    return m;
                }
            }
        }
        // Reached only if the server closes the stream before a notice with this title arrives.
        throw new AssertionError("no notice " + title + " for " + usr);
    }

    static void assertNotice(JsonObject m, String from, int t, String teacher, String groups) {
        // "s" holds the sender id and "t" an int type; teacherName and gidsName sit inside the
        // nested JSON string in "c".
        assertEquals(from, m.get("s").getAsString());
        assertEquals(t, m.get("t").getAsInt());
        JsonObject c = JsonParser.parseString(m.get("c").getAsString()).getAsJsonObject();
        assertEquals(teacher, c.get("teacherName").getAsString());
        assertEquals(groups, c.get("gidsName").getAsString());
    }

    @Test
    public void job13RangeLoadsTheTreeOpensChildrenAndReturnsTheChoice() throws Exception {
        signIn("teacher1");
        SendClassNotifyActivity a = open(SendClassNotifyActivity.class);
        SendNotifyRangeActivity r = openRange(a);
        ExpandableListView elv = tree(r);
        // Before any group is opened, the tree already holds two groups, supplied when the range
        // screen is built.
        assertEquals(2, elv.getExpandableListAdapter().getGroupCount());
        ShadowToast.reset();
        // Clicking group 0 makes the screen load its children from the server; the toast marks the
        // end of that load, after which the group holds three children and is expanded.
        elv.performItemClick(elv.getChildAt(0), 0, 0);
        waitForToast("加载成功！");
        assertEquals(3, elv.getExpandableListAdapter().getChildrenCount(0));
        assertTrue(elv.isGroupExpanded(0));
        // With group 0 expanded, flat position 1 is the second visible row.
        elv.performItemClick(elv.getChildAt(1), 1, 0);
        Intent res = next(a, r);
        List<SendNotifyRange> chosen = (List<SendNotifyRange>) res.getSerializableExtra(SendNotifyRangeActivity.DATA_HAS_SELECTED);
        // Two ranges come back, and the send screen joins their names with a comma into the label
        // and hides the tip text.
        assertEquals(2, chosen.size());
        assertEquals("一年级二班,教务处", ((TextView) a.findViewById(R.id.send_homework_send_range_tv)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.send_homework_send_range_tip_tv).getVisibility());
        // reopening shows the earlier choice without asking the server again
        a.findViewById(R.id.send_homework_send_range_layout).performClick();
        // No wait is needed here, because the click records the start synchronously. The tree it
        // carries comes from the DATA extra, not from a new server request.
        Intent again = shadowOf(a).getNextStartedActivityForResult().intent;
        List<SendNotifyRangeExpandable> kept = (List<SendNotifyRangeExpandable>) again.getSerializableExtra(SendNotifyRangeActivity.DATA);
        assertFalse(kept.get(0).getChildData().get(0).isSelected());
    }

    @Test
    public void job10TeacherSendsHomework() throws Exception {
        signIn("teacher1");
        SendHomeworkActivity a = open(SendHomeworkActivity.class);
        pickSchool(a);
        type(a, "数学作业", "练习册第3页");
        // Parent and student are both tapped as recipients before sending.
        a.findViewById(R.id.send_homework_object_parent).performClick();
        a.findViewById(R.id.send_homework_object_student).performClick();
        sendAndExpect(a, "发送成功！");
        // After a successful send the title is emptied, but the parent recipient stays selected.
        assertEquals("", ((EditText) a.findViewById(R.id.send_homework_title_et)).getText().toString());
        assertTrue(a.findViewById(R.id.send_homework_object_parent).isSelected());
        // A separate account receives the notice over IM; its sender, type and names must match.
        assertNotice(imNotice("13900001111", "数学作业"), "U-20101", 102, "王老师", "实验小学");
    }

    @Test
    public void job11TeacherSendsClassNotice() throws Exception {
        signIn("teacher1");
        SendClassNotifyActivity a = open(SendClassNotifyActivity.class);
        pickSchool(a);
        type(a, "家长会", "周五下午三点");
        sendAndExpect(a, "发送成功！");
        // A class notice clears its content field after sending.
        assertEquals("", ((EditText) a.findViewById(R.id.send_homework_content_et)).getText().toString());
        assertNotice(imNotice("10002", "家长会"), "U-20102", 101, "王老师", "实验小学");
    }

    @Test
    public void job12AdminSendsSchoolNotice() throws Exception {
        // The school-notice screen is driven by the admin account, and teacher1 is one of its
        // recipients.
        signIn("admin1");
        SendSchoolNotifyActivity a = open(SendSchoolNotifyActivity.class);
        pickSchool(a);
        type(a, "放假通知", "下周一放假");
        sendAndExpect(a, "发送成功！");
        assertNotice(imNotice("teacher1", "放假通知"), "U-20103", 101, "张校长", "实验小学");
    }

    @Test
    public void signedOutSendOpensSignIn() throws Exception {
        signIn("teacher1");
        SendClassNotifyActivity a = open(SendClassNotifyActivity.class);
        pickSchool(a);
        // The token is removed after the range is picked, so the send tap finds no session and
        // starts the sign-in screen instead of sending.
        Dysso.createInstance(a).deleteToken();
        type(a, "家长会", "周五下午三点");
        a.findViewById(R.id.send_homework_send_tv).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void inputRules() throws Exception {
        // t50 is exactly 50 characters and c300 exactly 300, so each limit is checked one
        // character above the boundary while the boundary itself passes.
        String t50 = "题".repeat(50), c300 = "字".repeat(300);
        for (Class<? extends Activity> cls : List.of(SendHomeworkActivity.class, SendClassNotifyActivity.class,
                SendSchoolNotifyActivity.class)) {
            Activity a = open(cls);
            // Each case lists title, content and the expected toast, in validation order: empty
            // title, blank title (so the title is trimmed), a 51-character title, blank content,
            // then 301-character content.
            String[][] cases = { { "", "x", "标题不能为空" }, { "   ", "x", "标题不能为空" },
                    { t50 + "题", "x", "标题长度不能超过50个字符" }, { t50, " ", "内容不能为空" },
                    { t50, c300 + "字", "内容长度不能超过300个字符" } };
            for (String[] c : cases) {
                type(a, c[0], c[1]);
                sendAndExpect(a, c[2]);
            }
            // The title here is 52 characters counting its padding, yet it passes the length check
            // because the check trims first; the next error is therefore about recipients or
            // range.
            type(a, " " + t50 + " ", c300);
            // Only the homework screen asks for recipients; once the admin recipient is tapped,
            // the only error left is the missing range.
            if (a instanceof SendHomeworkActivity) {
                sendAndExpect(a, "发送对象不能为空");
                a.findViewById(R.id.send_homework_object_admin).performClick();
            }
            sendAndExpect(a, "发送范围不能为空");
        }
    }

    /**
     * Builds a group whose id and name are both id, with children named id plus index, so
     * group("a", 2) has children a0 and a1. Gson's fromJson reads this single-quoted JSON
     * leniently. The group is marked loaded only when it has children, so group("b", 0) behaves as
     * never loaded.
     */
    static SendNotifyRangeExpandable group(String id, int children) {
        Gson g = new Gson();
        SendNotifyRangeExpandable e = new SendNotifyRangeExpandable(g.fromJson("{id:'" + id + "',name:'" + id + "'}", SendNotifyRange.class));
        List<SendNotifyRange> cs = new ArrayList<>();
        for (int i = 0; i < children; i++) {
            cs.add(g.fromJson("{id:'" + id + i + "',name:'" + id + i + "'}", SendNotifyRange.class));
        }
        e.setChildData(cs);
        e.setLoad(children > 0);
        return e;
    }

    /**
     * Joins ids with single spaces and trims; an empty list gives "".
     */
    static String ids(List<SendNotifyRange> l) {
        StringBuilder b = new StringBuilder();
        for (SendNotifyRange s : l) b.append(s.getId()).append(' ');
        return b.toString().trim();
    }

    @Test
    public void rangeSelectionRules() {
        ArrayList<SendNotifyRangeExpandable> data = new ArrayList<>(List.of(group("a", 2), group("b", 0)));
        // The adapter is used on its own. The ExpandableListView is only passed into onChildClick
        // and is never given the adapter.
        SendNotifyRangeExpandableAdapter ad = new SendNotifyRangeExpandableAdapter(RuntimeEnvironment.getApplication(), data);
        ExpandableListView elv = new ExpandableListView(RuntimeEnvironment.getApplication());
        assertEquals("", ids(ad.getSelectData()));
        // the group button selects the group and all its children; the group stands for them
        View row = ad.getGroupView(0, true, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        row.findViewById(R.id.send_notify_range_item_btn_layout).performClick();
        assertEquals("a", ids(ad.getSelectData()));
        // unselecting one child clears the group: the other children are sent one by one
        ad.onChildClick(elv, null, 0, 0, 0);
        assertEquals("a1", ids(ad.getSelectData()));
        // selecting every child selects the group again
        ad.onChildClick(elv, null, 0, 0, 0);
        assertEquals("a", ids(ad.getSelectData()));
        // a group whose children were never loaded is chosen through its own button only
        ad.getGroupView(1, false, null, null).findViewById(R.id.send_notify_range_item_btn_layout).performClick();
        assertEquals("a b", ids(ad.getSelectData()));
        // the group button again unselects the group and its children
        ad.getGroupView(0, true, null, null).findViewById(R.id.send_notify_range_item_btn_layout).performClick();
        assertEquals("b", ids(ad.getSelectData()));
    }
}
