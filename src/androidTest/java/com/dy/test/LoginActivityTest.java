/*
 * Drives LoginActivity through instrumentation: setUp launches it in a new task and captures the
 * running instance with an activity monitor. Each test then types into the account and password
 * fields and taps the login button, and tearDown finishes the activity. Typed text goes to
 * whichever view has focus, so these tests rely on the field order and the Enter key rather than
 * focusing views explicitly. The tests share currentActivity, which setUp must fill before any
 * test reads it.
 */
package com.dy.test;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.test.InstrumentationTestCase;
import android.test.TouchUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import com.dy.sso.activity.LoginActivity;
import com.dy.ssosdk.R;

/**
 * LoginActivity功能测试
 */
public class LoginActivityTest extends InstrumentationTestCase {
    private static final String TAG = "LoginActivityTest";
    public Instrumentation instrumentation;
    public Instrumentation.ActivityMonitor monitor;
    public Activity currentActivity;

    @Override
    protected void setUp() throws Exception {
        instrumentation = getInstrumentation();

        //Monitor： 在系统中添加一个Instrumentation.ActivityMonitor对象，添加一个Activity的监视功能
        monitor = instrumentation.addMonitor(LoginActivity.class.getName(),null,false);

        Intent  intent = new Intent(Intent.ACTION_MAIN);
        // FLAG_ACTIVITY_NEW_TASK is required because the launch comes from the target application
        // context rather than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        //启动到未登录界面
        intent.setClassName(instrumentation.getTargetContext(),LoginActivity.class.getName());
        // startActivitySync blocks until the launch completes. The monitor was registered before
        // it with a null result and block=false, so the activity starts normally while its
        // instance is recorded. waitForMonitorWithTimeout returns that instance, or null after 500
        // ms.
        instrumentation.startActivitySync(intent);
        //等待监听的Activity 窗体获得焦点
        currentActivity = getInstrumentation().waitForMonitorWithTimeout(monitor,500);

        super.setUp();
    }

    @Override
    protected void tearDown() throws Exception {
        Log.i(TAG,"tearDown");
        if (null != currentActivity) {
            currentActivity.finish();
        }
        super.tearDown();
    }

    /*
           1.输入帐号密码 测试成功
    */
    public void testLoginSuccess() throws Exception {
        EditText usrEditText = (EditText)currentActivity.findViewById(R.id.usr);
        assertNotNull(usrEditText);
        instrumentation.sendStringSync("10002");
        // Enter after the account moves input onward, so the password typed next does not append
        // to the account text.
        sendKeys(KeyEvent.KEYCODE_ENTER);

        EditText pwdEditText = (EditText)currentActivity.findViewById(R.id.pwd);
        assertNotNull(pwdEditText);
        instrumentation.sendStringSync("123456");

        Button  loginButton  =  (Button)currentActivity.findViewById(R.id.login);
        assertNotNull(loginButton);
        // TouchUtils injects real touch events at the button's on-screen position rather than
        // calling its click listener directly.
        TouchUtils.clickView(this,loginButton);

        // The two-second pause lets the click's effects play out before the activity is finished.
        Thread.sleep(2000);
        currentActivity.finish();
    }

    /*
                2.输入帐号 密码错误 测试失败
    */
    public void testLoginPwdError()  throws Exception{
        EditText usrEditText = (EditText)currentActivity.findViewById(R.id.usr);
        assertNotNull(usrEditText);
        instrumentation.sendStringSync("10002");
        sendKeys(KeyEvent.KEYCODE_ENTER);

        EditText pwdEditText = (EditText)currentActivity.findViewById(R.id.pwd);
        assertNotNull(pwdEditText);
        // This is the same account as testLoginSuccess with a different password string, which is
        // the only difference between the two tests.
        instrumentation.sendStringSync("1234567");

        Button loginButton = (Button)currentActivity.findViewById(R.id.login);
        assertNotNull(loginButton);
        TouchUtils.clickView(this,loginButton);

        Thread.sleep(2000);
        currentActivity.finish();
    }

    /*
                   3.不输入帐号 测试失败
    */
    public void testLoginNotInputUsr() throws  Exception{
        // No account is typed first, so this text lands in whichever field holds focus when the
        // activity opens.
        EditText pwdEditText = (EditText)currentActivity.findViewById(R.id.pwd);
        assertNotNull(pwdEditText);
        instrumentation.sendStringSync("123456");

        Button loginButton = (Button)currentActivity.findViewById(R.id.login);
        assertNotNull(loginButton);
        TouchUtils.clickView(this,loginButton);
        currentActivity.finish();
    }
}
