/*
 * Exercises the friend-circle tab of the main screen under Robolectric. Each test resets the app
 * with ShellTest, signs in as 10002 through open(), and acts on the ListView through Start helpers
 * that find views by text or @id name, tap them and let the main looper settle. Results are
 * checked twice: in the shown row texts and in the JSON the test server returns from
 * /dms/listTopic. row() scrolls a topic into view before returning its child view, because
 * getChildAt only reaches rows on screen, so every lookup inside a row goes through it.
 */
package com.dy.prta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dy.prta.activity.AddTopicActivity;
import com.dy.prta.activity.MainActivity;
import com.dy.prta.pojo.FriendTopic;
import com.dy.sso.activity.LoginActivity;
import com.dy.sso.util.Dysso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Jobs 26-30: the friend-circle tab, posting a topic, comments and replies, deleting, all comments. */
@RunWith(RobolectricTestRunner.class)
public class CircleTest {
    private final ShellTest shell = new ShellTest();
    private ListView list;

    @Before
    public void fresh() throws Exception {
        ShellTest.server();
        shell.fresh();
    }

    @After
    public void stop() throws Exception {
        shell.stop();
    }

    /** Signs in as 10002 and opens the friend-circle tab. */
    private void open() throws Exception {
        ShellTest.main("10002");
        Start.tap("朋友圈");
        Start.settle();
        // list is assigned only here, so every test calls open() before row(), comment() or
        // texts().
        list = (ListView) Start.find("@friend_news_listview");
    }

    /** The shown row of the topic whose message holds text. */
    private View row(String text) {
        // Only FriendTopic items are compared, and the first one whose message contains text wins.
        // The adapter holds one item more than the topics; the counts below are 11 and total + 1.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object t = list.getAdapter().getItem(i);
            if (t instanceof FriendTopic && ((FriendTopic) t).getMsg().contains(text)) {
                // setSelection scrolls the match into the visible range and the idle lets the list
                // lay it out. The child index is then the adapter position minus the first visible
                // position; for example, position 7 with 5 first visible gives child 2.
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        // null means no loaded topic holds text, which the delete test relies on.
        return null;
    }

    /**
     * Every TextView text is followed by a bar, so a row reads like
     * 10002|message|time|删除|teacher1:comment|. The tests match that form with startsWith and
     * endsWith.
     */
    private static String texts(View v) {
        StringBuilder b = new StringBuilder();
        for (TextView t : Start.texts(v)) b.append(t.getText()).append('|');
        return b.toString();
    }

    /** Opens the comment bar of the topic holding text, types msg and sends it. */
    private void comment(String text, String msg) throws Exception {
        View r = row(text);
        // Two clicks are needed: the row's comment icon, then the entry that opens the comment bar
        // used by send().
        Start.find(r, "@friend_news_item_comment_iv").performClick();
        Start.find(r, "@friend_comment_to_comment").performClick();
        send(msg);
    }

    private void send(String msg) throws Exception {
        View bar = Start.find("@friend_add_comment_layout");
        // The bar's send button must be disabled until text has been typed.
        assertFalse(Start.find(bar, "发送").isEnabled());
        ((EditText) Start.find(bar, "@friend_add_comment_et")).setText(msg);
        Start.tap("发送");
        Start.settle();
    }

    @Test
    public void theTabListsTopicsNewestFirstAndPagesOn() throws Exception {
        open();
        // The first page shows 11 items: the extra item at position 0 and ten topics, read from
        // position 1 on. Newest first means the handwork topic comes before the exam topic.
        assertEquals(11, list.getAdapter().getCount());
        StringBuilder shown = new StringBuilder();
        for (int i = 1; i < 11; i++) shown.append(((FriendTopic) list.getAdapter().getItem(i)).getMsg());
        assertTrue(shown.indexOf("今天的手工作业") < shown.indexOf("期中考试成绩已发布"));
        assertTrue(texts(row("今天的手工作业")).startsWith("10002|今天的手工作业完成了|2026-12-11 20:00|删除|teacher1:做得真好|"));

        // Selecting the last item loads the next page. Afterwards the adapter holds every topic
        // the server counts as total, plus the extra item; a total of 14 would give 15.
        list.setSelection(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Start.settle();
        String server = ShellTest.get("/dms/listTopic?pageSize=100");
        // The regex keeps only the digits after "total": in the server's reply.
        int total = Integer.parseInt(server.replaceAll(".*\"total\":(\\d+).*", "$1"));
        assertEquals(total + 1, list.getAdapter().getCount());
        assertTrue(row("本周五下午三点开家长会") != null);
    }

    @Test
    public void aPostedTopicAppearsInTheList() throws Exception {
        open();
        Start.tap("@ic_friend_header_tab_camera");
        Start.settle();
        ShellTest.assertTop(AddTopicActivity.class);
        // a picked image is shown in the grid
        Start.tap("@friend_add_comment_tool_images");
        // The gallery request is captured instead of shown. The result is then fed back with a
        // file URI to a freshly written PNG, as if it had been picked.
        Intent pick = shadowOf(Start.top()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());
        File png = File.createTempFile("pick", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(Start.top()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        GridView grid = (GridView) Start.find("@friend_add_comment_images_gridview");
        assertEquals(1, grid.getChildCount());
        ImageView thumb = (ImageView) grid.getChildAt(0).findViewById(R.id.friend_image_grid_item_img);
        // A 400 by 300 picture is shown as a thumbnail 200 pixels wide, so the grid scales the
        // bitmap down.
        assertEquals(200, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
        Start.tap("发送");
        // An empty text is refused with a toast even with an image attached.
        assertEquals("发送内容不能为空！", ShadowToast.getTextOfLatestToast());
        ((EditText) Start.find("@friend_add_comment_content_et")).setText("新学期新气象");
        Start.tap("发送");
        Start.settle();
        assertEquals("发送成功！", ShadowToast.getTextOfLatestToast());
        ShellTest.assertTop(MainActivity.class);
        // After the post the app returns to MainActivity, and the new topic is first at position
        // 1. The server's newest topic carries 10002 as uname and the typed text.
        assertEquals("新学期新气象", ((FriendTopic) list.getAdapter().getItem(1)).getMsg());
        assertTrue(ShellTest.get("/dms/listTopic?pageSize=1").contains("\"uname\":\"10002\",\"name\":\"asd\",\"msg\":\"新学期新气象\""));
    }

    @Test
    public void aCommentAndAReplyAppearUnderTheTopicAndOnTheServer() throws Exception {
        open();
        comment("班级读书会照片", "真热闹");
        assertEquals("发送成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(row("班级读书会照片")).endsWith("10002:真热闹|"));

        // someone else's comment is answered with a reply to its author
        ((View) Start.find(row("今天的手工作业"), "teacher1:做得真好").getParent()).performClick();
        send("谢谢");
        assertTrue(texts(row("今天的手工作业")).endsWith("10002回复teacher1:谢谢|"));
        String topics = ShellTest.get("/dms/listTopic?pageSize=100");
        assertTrue(topics.contains("\"uName\":\"10002\",\"msg\":\"真热闹\""));
        for (String a : new String[] { "\"receiverUid\":\"10003\"", "\"receiverName\":\"teacher1\"" }) {
            // Each attribute gets its own regex, which requires it inside the attrs object of the
            // comment whose msg is 谢谢.
            assertTrue(topics.matches(".*\"msg\":\"谢谢\",\"time\":\"[^\"]*\",\"attrs\":\\{[^}]*" + a + ".*"));
        }
    }

    @Test
    public void ownTopicsAndCommentsAreDeletedHereAndOnTheServer() throws Exception {
        open();
        // A topic by another author shows no delete action, so find returns null for it.
        assertNull(Start.find(row("期中考试成绩已发布"), "删除"));
        // Deleting asks for confirmation; after 确定 the topic is gone from the list and from the
        // server.
        Start.find(row("周末去了科技馆"), "删除").performClick();
        Start.tap("确定");
        Start.settle();
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
        assertNull(row("周末去了科技馆"));
        assertFalse(ShellTest.get("/dms/listTopic?pageSize=100").contains("周末去了科技馆"));

        ((View) Start.find(row("今天的手工作业"), "10002回复teacher1:谢谢老师").getParent()).performClick();
        assertEquals("确定删除吗?", ((TextView) Start.find("确定删除吗?")).getText());
        Start.tap("确定");
        Start.settle();
        assertFalse(texts(row("今天的手工作业")).contains("谢谢老师"));
        assertFalse(ShellTest.get("/dms/listTopic?pageSize=100").contains("谢谢老师"));
    }

    @Test
    public void aTopicsFullCommentsLoad() throws Exception {
        open();
        // A topic with few comments has no load-all link. The exam topic shows comments up to
        // admin1:五 followed by the link, and loading all adds the later comments and removes the
        // link.
        assertFalse(texts(row("今天的手工作业")).contains("查看全部评论"));
        View r = row("期中考试成绩已发布");
        assertTrue(texts(r).endsWith("admin1:五|查看全部评论|"));
        Start.find(r, "查看全部评论").performClick();
        Start.settle();
        String all = texts(row("期中考试成绩已发布"));
        assertTrue(all, all.endsWith("13900001111:六|teacher1:七|"));
        assertFalse(all.contains("查看全部评论"));
    }

    @Test
    public void signedOutPostingAndCommentingOpenSignIn() throws Exception {
        open();
        // With the token deleted, sending a comment opens LoginActivity instead of sending.
        Dysso.createInstance(RuntimeEnvironment.getApplication()).deleteToken();
        comment("班级读书会照片", "在吗");
        ShellTest.assertTop(LoginActivity.class);

        // The stack is rebuilt by hand, and Dysso.isShowing is reset as a finished sign-in screen
        // would do, before AddTopicActivity is opened on its own.
        Start.stack.clear();
        Dysso.isShowing = false;
        Start.stack.add(Robolectric.setupActivity(AddTopicActivity.class));
        ((EditText) Start.find("@friend_add_comment_content_et")).setText("登录后发出");
        Start.tap("发送");
        Start.settle();
        // after the sign-in the topic goes out
        ShellTest.signInHere("teacher1");
        // The post waiting on the sign-in goes out as teacher1.
        assertEquals("发送成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(ShellTest.get("/dms/listTopic?pageSize=1").contains("\"uname\":\"teacher1\",\"name\":\"asd\",\"msg\":\"登录后发出\""));
    }
}
