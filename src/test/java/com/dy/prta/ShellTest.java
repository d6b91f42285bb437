package com.dy.prta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dy.imsa.msl.MslChatAty;
import com.dy.imsa.srv.ImDbI;
import com.dy.imsa.srv.ImSrv;
import com.dy.prta.activity.GuideActivity;
import com.dy.prta.activity.MainActivity;
import com.dy.prta.activity.MonitorActivity;
import com.dy.prta.activity.SendClassNotifyActivity;
import com.dy.prta.activity.SendHomeworkActivity;
import com.dy.prta.activity.SendSchoolNotifyActivity;
import com.dy.prta.activity.ShopActivity;
import com.dy.prta.activity.ShopOrdersCenterActivity;
import com.dy.prta.view.fragment.HomeFragment;
import com.dy.prta.view.fragment.MainFragment;
import com.dy.prta.view.fragment.ScheduleFragment;
import com.dy.sso.activity.LoginActivity;
import com.dy.sso.util.Dysso;

import org.cny.jwf.hook.Hooks;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import standin.StandInServer;

/** Jobs 1, 2, 6-9, 14 and 15: the start, the guide, the main shell and its home grid. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    @Before
    public void fresh() throws Exception {
        Start.stack.clear();
        Start.opened.clear();
        Dysso.isShowing = false;
        Field f = Hooks.class.getDeclaredField("HS");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        Start.publish(1);
    }

    @After
    public void stop() throws Exception {
        for (ServiceController<?> s : Start.services) s.destroy();
        Start.services.clear();
        ImSrv.SRV = null;
        ImDbI.free();
        Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    static String get(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + Integer.getInteger("standin.port", 18080) + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void assertTop(Class<?> c) {
        assertEquals(c, Start.top().getClass());
    }

    /** Types the account into the sign-in screen on top and signs in. */
    static void signInHere(String usr) throws Exception {
        assertTop(LoginActivity.class);
        ((EditText) Start.find("@usr")).setText(usr);
        ((EditText) Start.find("@pwd")).setText("123456");
        Start.tap("@login");
        Start.settle();
    }

    /** Signs in as usr (with the IM service running), then opens the main screen. */
    static MainActivity main(String usr) throws Exception {
        Start.settle();
        Start.stack.add(Robolectric.setupActivity(LoginActivity.class));
        signInHere(usr);
        mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        Start.stack.add(mainCtl.get());
        Start.settle();
        return mainCtl.get();
    }

    static ActivityController<MainActivity> mainCtl;

    static String tapStarts(String what) throws Exception {
        Start.tap(what);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    static String grid() throws Exception {
        GridLayout g = (GridLayout) Start.find("@home_grid_layout");
        StringBuilder b = new StringBuilder();
        for (TextView t : Start.texts(g)) b.append(t.getText()).append(' ');
        return b.toString().trim();
    }

    static Fragment shown(FragmentActivity a) {
        Fragment main = a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment f : main.getChildFragmentManager().getFragments()) if (f.isVisible()) return f;
        return null;
    }

    @Test
    public void firstRunShowsTheGuideOnceThenSignInLeadsToTheHomeGrid() throws Exception {
        Start.launch();
        assertTop(GuideActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
        Start.tap("#guide_experience");
        Start.settle();
        signInHere("teacher1");
        assertTop(MainActivity.class);
        assertEquals("发作业 发通知 作业 班级通知 学校通知 成绩 校车 成长记录 课程商城", grid());

        Start.stack.clear();
        Start.launch();
        assertTop(MainActivity.class);
        assertEquals(1, Start.stack.size());
    }

    @Test
    public void newerVersionOffersTheUpdate() throws Exception {
        Start.publish(2);
        Start.launch();
        assertEquals("当前最新版本2.0，是否更新？", ((TextView) Start.find("当前最新版本2.0，是否更新？")).getText());
        Start.tap("更新");
        Start.settle();
        assertEquals("android.intent.action.VIEW http://127.0.0.1:18080/dl/prta/prta.apk", Start.opened.get(0));
        assertTrue(Start.stack.isEmpty());

        Start.launch();
        Start.tap("暂不更新");
        Start.settle();
        assertTop(GuideActivity.class);
    }

    @Test
    public void roleDecidesTheSendTilesAndEachTileOpensItsScreen() throws Exception {
        main("10002");
        assertEquals("作业 班级通知 学校通知 成绩 校车 成长记录 课程商城", grid());
        assertEquals(MonitorActivity.class.getName(), tapStarts("校车"));
        assertEquals(ShopActivity.class.getName(), tapStarts("课程商城"));

        // signing in again sends the SSO broadcast, on which the grid follows the new role
        Start.stack.add(Robolectric.setupActivity(LoginActivity.class));
        signInHere("admin1");
        assertEquals("发通知 作业 班级通知 学校通知 成绩 校车 成长记录 课程商城", grid());
        assertEquals(SendSchoolNotifyActivity.class.getName(), tapStarts("发通知"));

        Start.stack.add(Robolectric.setupActivity(LoginActivity.class));
        signInHere("teacher1");
        assertEquals("发作业 发通知 作业 班级通知 学校通知 成绩 校车 成长记录 课程商城", grid());
        assertEquals(SendHomeworkActivity.class.getName(), tapStarts("发作业"));
        assertEquals(SendClassNotifyActivity.class.getName(), tapStarts("发通知"));
    }

    @Test
    public void sixTitleTapsSignOut() throws Exception {
        main("10002");
        String token = Dysso.getToken();
        for (int i = 0; i < 5; i++) Start.tap("@home_title_tv");
        Start.settle();
        assertNotNull(Dysso.getToken());
        Start.tap("@home_title_tv");
        Start.settle();
        assertEquals("已注销", ShadowToast.getTextOfLatestToast());
        assertNull(Dysso.getToken());
        assertTrue(get("/sso/api/auth?token=" + token).contains("\"code\":301"));
    }

    @Test
    public void aTokenTheServerDroppedLeadsToSignIn() throws Exception {
        main("10002");
        get("/sso/api/logout?token=" + Dysso.getToken());
        Start.stack.add(Robolectric.buildActivity(MainActivity.class).setup().get());
        Start.settle();
        assertTop(LoginActivity.class);
        // the 301 hook dropped the dead token
        assertNull(Dysso.getToken());
    }

    @Test
    public void mainShellTabsDrawerAndBack() throws Exception {
        MainActivity a = main("10002");
        assertTrue(shown(a) instanceof HomeFragment);
        Start.tap("课表");
        Start.settle();
        assertTrue(shown(a) instanceof ScheduleFragment);
        Start.tap("消息");
        Start.settle();
        assertTrue(shown(a) instanceof MainFragment.ChatFragment);
        assertNotNull(Start.find("@msl_rview"));

        Start.tap("首页");
        Start.settle();
        Start.tap("@home_title_left_bt_layout");
        Start.settle();
        DrawerLayout d = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        assertTrue(d.isDrawerOpen(Gravity.START));
        assertNotNull(Start.find("李家长"));
        Start.tap("关于");
        Start.settle();
        assertFalse(d.isDrawerOpen(Gravity.START));
        assertNotNull(Start.find("功能建设中"));
        ListView menu = (ListView) a.findViewById(R.id.left_menu);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        Start.settle();
        assertNotNull(Start.find("@home_grid_layout"));
        Start.tap("@home_title_left_bt_layout");
        Start.settle();
        assertEquals(ShopOrdersCenterActivity.class.getName(), tapStarts("我的订单"));

        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(a).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(a.isFinishing());
    }

    @Test
    public void noticeTilesAndNotificationsOpenTheirChats() throws Exception {
        main("10002");
        for (int i = 0; i < 500 && !ImSrv.SRV.Srvs().isUsrLi(); i++) Start.settle();
        Start.tap("作业");
        Start.settle();
        assertTop(MslChatAty.class);
        Intent it = Start.top().getIntent();
        assertEquals("U-20101", ((ImDbI.MsgG) it.getSerializableExtra("MG")).id_g);
        assertTrue(it.getBooleanExtra("isHide", false));
        assertEquals("blue", it.getStringExtra("color"));

        // a notification's tap reaches the running main screen
        mainCtl.newIntent(new Intent().putExtra("notify", "U-10003"));
        Start.settle();
        assertEquals("U-10003", ((ImDbI.MsgG) Start.top().getIntent().getSerializableExtra("MG")).id_g);
    }

    @Test
    public void busMonitorShowsFourChannels() throws Exception {
        ActivityController<MonitorActivity> c = Robolectric.buildActivity(MonitorActivity.class).setup();
        Start.stack.add(c.get());
        for (String ch : new String[] { "CH1", "CH2", "CH3", "CH4" }) assertNotNull(Start.find(ch));
        Start.tap("返回");
        assertTrue(c.get().isFinishing());
        c.destroy();
    }
}
