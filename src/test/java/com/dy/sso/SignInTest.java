/*
 * Exercises SSO sign-in, guest sign-in and registration under Robolectric against the local server
 * that StandInServer starts once for the class. Each test resets Dysso.isShowing and registers a
 * local receiver for the "SSO" action, so ssoBroadcasts holds that test's sign-in broadcasts and
 * an empty list means none was sent. Server replies arrive asynchronously, so results are polled
 * with waitFor, which idles the main looper between checks. login and register fill the fields of
 * a freshly set-up activity, press its button and return the activity so its toasts and finishing
 * state can be checked.
 */
package com.dy.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;


import com.dy.sso.activity.LoginActivity;
import com.dy.sso.activity.RegisterActivity;
import com.dy.sso.bean.SSOHTTP;
import com.dy.sso.util.Dysso;
import com.dy.sso.view.SSOListener;
import com.dy.ssosdk.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Jobs 3, 4 and 5: sign in, guest sign-in and registration against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final List<Intent> ssoBroadcasts = new ArrayList<>();
    private Application app;

    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        // The flag is static, so it is reset before each test to start every test from the same
        // value.
        Dysso.isShowing = false;
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ssoBroadcasts.add(intent);
            }
        }, new IntentFilter("SSO"));
    }

    /**
     * Polls at most 500 times, 20 ms apart, so roughly 10 s plus looper work; the last assertion
     * fails with "timed out" if the condition never held.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    public static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private LoginActivity login(String usr, String pwd) {
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        type(a, R.id.usr, usr);
        type(a, R.id.pwd, pwd);
        a.findViewById(R.id.login).performClick();
        return a;
    }

    @Test
    public void signInFromDyssoCompletesTheWaitingListener() throws Exception {
        final List<SSOHTTP> done = new ArrayList<>();
        // login must start LoginActivity rather than complete by itself; the listener is called
        // only once that screen signs in.
        Dysso.createInstance(app).login(app, new SSOListener() {
            public void onComplete(SSOHTTP token) {
                done.add(token);
            }

            public void onCancel() {
            }
        });
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());

        // The screen is built from the intent Dysso started, so it gets whatever extras Dysso put
        // in it.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        type(a, R.id.usr, "10002");
        type(a, R.id.pwd, "123456");
        a.findViewById(R.id.login).performClick();
        waitFor(() -> !done.isEmpty());

        String token = done.get(0).getToken();
        // The same token must reach the listener, the broadcast and Dysso.getToken; userData is
        // JSON text holding the user name.
        assertEquals(token, ssoBroadcasts.get(0).getStringExtra("token"));
        assertTrue(ssoBroadcasts.get(0).getStringExtra("userData").contains("\"usr\":\"10002\""));
        assertEquals(token, Dysso.getToken());
        // A successful sign-in finishes the login screen and leaves the session valid.
        assertTrue(a.isFinishing());
        assertTrue(Dysso.createInstance(app).isSessionValid());
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreRefused() throws Exception {
        // A password of a single space counts as empty, and the toast is asserted at once, without
        // waitFor.
        LoginActivity a = login("10002", " ");
        assertEquals("账号或密码不能为空", ShadowToast.getTextOfLatestToast());

        // A wrong password only toasts: the screen stays open and nothing is broadcast.
        a = login("10002", "1234567");
        waitForToast("用户名或密码错误");
        assertTrue(!a.isFinishing() && ssoBroadcasts.isEmpty());
    }

    @Test
    public void guestSignsInAsDemoGuest() throws Exception {
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        // justLook signs in with no typed fields, and the account it uses is demo_guest.
        a.findViewById(R.id.justLook).performClick();
        waitFor(() -> !ssoBroadcasts.isEmpty());
        assertEquals("demo_guest", Dysso.getUsrDataObj().getUsr());
    }

    private RegisterActivity register(boolean mail, String usr, String pwd) {
        RegisterActivity a = Robolectric.setupActivity(RegisterActivity.class);
        if (mail) {
            a.findViewById(R.id.mail_layout).performClick();
        }
        type(a, mail ? R.id.regUsr_imail : R.id.regUsr, usr);
        type(a, mail ? R.id.regPwd_email : R.id.regPwd, pwd);
        a.findViewById(R.id.registerUsr).performClick();
        return a;
    }

    @Test
    public void registeredPhoneAndMailAccountsCanSignIn() throws Exception {
        // nextInt gives 0 to 89999998, so the tail runs from 10000000 to 99999998 and each number
        // has 11 digits starting with 134, which makes repeat runs unlikely to collide.
        String phone = "134" + (10000000 + new Random().nextInt(89999999));
        String mail = "u" + phone + "@example.com";
        for (String usr : new String[] {phone, mail}) {
            ssoBroadcasts.clear();
            // usr == mail compares references and is true only on the second pass, when usr is the
            // mail string itself, which selects the mail form.
            RegisterActivity r = register(usr == mail, usr, "12345678");
            waitForToast("注册成功");
            // Registration also signs the new account in: it broadcasts a token, stores it in
            // Dysso and finishes the screen.
            waitFor(() -> !ssoBroadcasts.isEmpty());
            String token = ssoBroadcasts.get(0).getStringExtra("token");
            assertNotNull(token);
            assertEquals(token, Dysso.getToken());
            assertTrue(r.isFinishing());

            ssoBroadcasts.clear();
            // The same credentials must then sign in again through the login screen.
            login(usr, "12345678");
            waitFor(() -> !ssoBroadcasts.isEmpty());
            assertEquals(usr, Dysso.getUsrDataObj().getUsr());
        }
    }

    @Test
    public void registrationInputRules() throws Exception {
        // Each bad input is refused at once: the phone needs 11 digits, the mail form needs an
        // address, and passwords need 6 to 16 characters, so lengths 5 and 17 both fail.
        register(false, "134", "12345678");
        assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast());
        register(true, "13412345678", "12345678");
        assertEquals("邮箱格式错误，请重新输入", ShadowToast.getTextOfLatestToast());
        register(false, "13412345678", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        register(false, "13412345678", "12345");
        assertEquals("密码格式错误,请输入6-16位字符或数字", ShadowToast.getTextOfLatestToast());
        register(false, "13412345678", "12345678901234567");
        assertEquals("密码格式错误,请输入6-16位字符或数字", ShadowToast.getTextOfLatestToast());

        // Well-formed input for an account that already exists is refused by the server after a
        // wait, and nothing is broadcast.
        register(false, "13900001111", "1234566");
        waitForToast("该账号已被注册");
        assertTrue(ssoBroadcasts.isEmpty());
    }
}
