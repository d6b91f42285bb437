/*
 * Exercises RegisterActivity through instrumentation, with one method per scenario: phone success,
 * bad phone, empty password, mail without a domain, mail success, repeated phone, and the
 * back-to-login control. Each test launches its own instance instead of calling getActivity(). It
 * registers an ActivityMonitor, starts the activity in a new task and waits up to 500 ms for the
 * instance. It then finds views by id, types text, clicks and finishes the activity itself. Later
 * tests set focus and click on the main thread with runOnMainSync plus waitForIdleSync, so keys
 * reach the intended field; earlier steps rely on the Enter key instead.
 */
package com.dy.test;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.test.ActivityInstrumentationTestCase2;
import android.test.TouchUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dy.sso.activity.RegisterActivity;
import com.dy.ssosdk.R;

/**
 * 测试注册功能的用例
 */
public class RegisterActivityTest  extends ActivityInstrumentationTestCase2<RegisterActivity>{
    private static final String TAG = "RegisterActivityTest";

    /**
     * The class argument configures the base test case; the tests here start the activity through
     * an intent and a monitor instead.
     */
    public RegisterActivityTest() {
        super(RegisterActivity.class);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    @Override
    protected void tearDown() throws Exception {
        Log.i(TAG,"tearDown");
        super.tearDown();
    }

    /**
     *   1.手机号注册成功注册成功
     */
    public void testRegSuc() throws Exception{
        // The numbered log markers show in logcat which scenario is running.
        Log.i(TAG, "1");
        Instrumentation instrumentation = getInstrumentation();
        // block=false and a null result let the real activity start while the monitor records the
        // instance for waitForMonitorWithTimeout below.
        Instrumentation.ActivityMonitor monitor = instrumentation.addMonitor(RegisterActivity.class.getName(),null,false);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        // A new-task flag is needed because the activity is started from the target application
        // context, not from another activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setClassName(instrumentation.getTargetContext(),RegisterActivity.class.getName());
        instrumentation.startActivitySync(intent);
        Activity currentActivity = getInstrumentation().waitForMonitorWithTimeout(monitor,500);
        EditText regUsrEditText = (EditText)currentActivity.findViewById(R.id.regUsr);
        assertNotNull(regUsrEditText);
        // The account joins a fixed prefix to the value from
        // RandomNumberGeneratorTest.generateNumber(), unlike testRegSamePhone, which submits a
        // fixed number.
        String mail = "134"+RandomNumberGeneratorTest.generateNumber() ;
        instrumentation.sendStringSync(mail);

        // Enter moves input past the account field so the password typed next does not append to
        // it.
        sendKeys(KeyEvent.KEYCODE_ENTER);

        EditText regPwdEditText = (EditText)currentActivity.findViewById(R.id.regPwd);
        assertNotNull(regPwdEditText);
        instrumentation.sendStringSync("12345678");
        Button regBtn = (Button)currentActivity.findViewById(R.id.registerUsr);
        assertNotNull(regBtn);
        // TouchUtils sends real touch events at the button's screen position, unlike the
        // performClick calls in the later tests.
        TouchUtils.clickView(this,regBtn);
        Thread.sleep(1000);
        currentActivity.finish();
    }

    /**
     * 2.手机号不符合要求注册失败
     */
    public void testRegPhoneError() throws Exception{
        Instrumentation instrumentation = getInstrumentation();
        Instrumentation.ActivityMonitor monitor = instrumentation.addMonitor(RegisterActivity.class.getName(), null, false);

        Intent intent = new Intent(Intent.ACTION_MAIN);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setClassName(instrumentation.getTargetContext(), RegisterActivity.class.getName());

        instrumentation.startActivitySync(intent);

        Activity currentActivity = getInstrumentation().waitForMonitorWithTimeout(monitor, 500);
        Log.i(TAG, "2");

        final EditText regUsrEditText = (EditText) currentActivity.findViewById(R.id.regUsr);
        assertNotNull(regUsrEditText);
        // View focus must change on the main thread. runOnMainSync blocks until the request has
        // run, and waitForIdleSync waits for the queue to drain, so the focus is in place before
        // any keys are sent.
        instrumentation.runOnMainSync(new Runnable() {
            @Override
            public void run() {
                regUsrEditText.requestFocus();
            }
        });
        instrumentation.waitForIdleSync();

        // Only the bare prefix is typed, with nothing appended, giving the nonconforming phone
        // number this test covers.
        instrumentation.sendStringSync("134");
        final EditText regPwdEditText = (EditText) currentActivity.findViewById(R.id.regPwd);
        assertNotNull(regPwdEditText);
        instrumentation.runOnMainSync(new Runnable() {
            @Override
            public void run() {
                regPwdEditText.requestFocus();
            }
        });
        instrumentation.waitForIdleSync();

        instrumentation.sendStringSync("12345699");
        final Button regBtn = (Button) currentActivity.findViewById(R.id.registerUsr);

        assertNotNull(regBtn);
        synchronized (RegisterActivityTest.this){
            // performClick invokes the button's click listener directly on the main thread; no
            // touch events are generated, so the button's screen position does not matter.
            instrumentation.runOnMainSync(new Runnable() {
                @Override
                public void run() {
                    regBtn.requestFocus();
                    regBtn.performClick();
                }
            });
        }
        instrumentation.waitForIdleSync();
        // The pause gives the click's effects time to run before the activity is finished.
        Thread.sleep(1000);
        currentActivity.finish();
    }
    /**
     *3.手机号注册 密码为空输入框为空
     */
    public void testRegPhonePwdNull() throws Exception{
        Instrumentation instrumentation = getInstrumentation();
        Instrumentation.ActivityMonitor monitor  = instrumentation.addMonitor(RegisterActivity.class.getName(),null,false);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setClassName(instrumentation.getTargetContext(), RegisterActivity.class.getName());
        instrumentation.startActivitySync(intent);

        Activity  currentActivity = getInstrumentation().waitForMonitorWithTimeout(monitor,500);

        Log.i(TAG,"3");
        final EditText regUsrEditText = (EditText)currentActivity.findViewById(R.id.regUsr);
        assertNotNull(regUsrEditText);
        String mail = "134"+RandomNumberGeneratorTest.generateNumber() ;
        instrumentation.sendStringSync(mail);
        sendKeys(KeyEvent.KEYCODE_ENTER);
        final EditText regPwdEditText = (EditText)currentActivity.findViewById(R.id.regPwd);
        // The password field is located and checked but left empty, which is the case this test
        // submits.
        assertNotNull(regPwdEditText);

        final Button regBtn = (Button)currentActivity.findViewById(R.id.registerUsr);
        assertNotNull(regBtn);
        synchronized (RegisterActivityTest.this){
            instrumentation.runOnMainSync(new Runnable() {
                @Override
                public void run() {
                    regBtn.requestFocus();
                    regBtn.performClick();
                }
            });
        }
        instrumentation.waitForIdleSync();
        Thread.sleep(1000);
        currentActivity.finish();
    }

    /**
     * 4.邮箱不能注册
     */

    public void testRegMailError() throws  Exception{
        Instrumentation instrumentation = getInstrumentation();
        Instrumentation.ActivityMonitor monitor = instrumentation.addMonitor(RegisterActivity.class.getName(),null,false);

        Intent  intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent .setClassName(instrumentation.getTargetContext(),RegisterActivity.class.getName());
        instrumentation.startActivitySync(intent);
        Activity currentActivity = getInstrumentation().waitForMonitorWithTimeout(monitor,500);

        Log.i(TAG,"4");

          // The mail_layout view is clicked before any field is filled. The account and password
          // are then found under the same ids the phone tests use.
          final  LinearLayout mailLinearLayout = (LinearLayout)currentActivity.findViewById(R.id.mail_layout);
          Thread.sleep(500);
        synchronized (RegisterActivityTest.this){
            instrumentation.runOnMainSync(new Runnable() {
                @Override
                public void run() {
                    mailLinearLayout.requestFocus();
                    mailLinearLayout.performClick();
                }
            });
        }
        instrumentation.waitForIdleSync();

        final EditText regUsrEditText  = (EditText)currentActivity.findViewById(R.id.regUsr);
        assertNotNull(regUsrEditText);
        instrumentation.runOnMainSync(new Runnable() {
            @Override
            public void run() {
                regUsrEditText.requestFocus();
            }
        });
        instrumentation.waitForIdleSync();
        // The account is the generated value alone, with no "@" domain appended as in
        // testRegMailSuc.
        instrumentation.sendStringSync(RandomNumberGeneratorTest.generateNumber());

        sendKeys(KeyEvent.KEYCODE_ENTER);

        final EditText regPwdEditText = (EditText)currentActivity.findViewById(R.id.regPwd);
        assertNotNull(regPwdEditText);
        instrumentation.runOnMainSync(new Runnable() {
            @Override
            public void run() {
                regPwdEditText.requestFocus();
            }
        });
        instrumentation.waitForIdleSync();
        instrumentation.sendStringSync("12345622");
        final Button regBtn = (Button)currentActivity.findViewById(R.id.registerUsr);
        assertNotNull(regBtn);
        instrumentation.runOnMainSync(new Runnable() {
            @Override
            public void run() {
                regBtn.requestFocus();
                regBtn.performClick();
            }
        });
        instrumentation.waitForIdleSync();
        currentActivity.finish();
    }

    /**
     * 5.邮箱注册成功
     */
    public void testRegMailSuc() throws  Exception{
        Instrumentation instrumentation = getInstrumentation();
        Instrumentation.ActivityMonitor monitor = instrumentation.addMonitor(RegisterActivity.class.getName(),null,false);

        Intent  intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent .setClassName(instrumentation.getTargetContext(),RegisterActivity.class.getName());
        instrumentation.startActivitySync(intent);
        Activity currentActivity = getInstrumentation().waitForMonitorWithTimeout(monitor,500);

        Log.i(TAG,"5");

          final LinearLayout mailLinearLayout = (LinearLayout)currentActivity.findViewById(R.id.mail_layout);

        Log.i(TAG, "start run un ");
        instrumentation.runOnMainSync(new Runnable() {
            @Override
            public void run() {
                mailLinearLayout.requestFocus();
                mailLinearLayout.performClick();
            }
        });
        instrumentation.waitForIdleSync();
        // The one-second pause gives the view time to settle after mail_layout is clicked, before
        // the account field is looked up.
        Thread.sleep(1000);


        final EditText regUsrEditText  = (EditText)currentActivity.findViewById(R.id.regUsr);
        assertNotNull(regUsrEditText);
        instrumentation.runOnMainSync(new Runnable() {
            @Override
            public void run() {
                regUsrEditText.requestFocus();
            }
        });
        instrumentation.waitForIdleSync();
        // Here a domain suffix is appended to the generated value, which is what separates this
        // case from testRegMailError.
        String mail = RandomNumberGeneratorTest.generateNumber() +"@qq.com";
        instrumentation.sendStringSync(mail);
        sendKeys(KeyEvent.KEYCODE_ENTER);
        Log.i(TAG, "send keys");
        Thread.sleep(1000);
        final EditText regPwdEditText = (EditText)currentActivity.findViewById(R.id.regPwd);
        assertNotNull(regPwdEditText);
              // This extra Enter does not decide where the password goes, because focus is set on
              // the password field explicitly just after.
              sendKeys(KeyEvent.KEYCODE_ENTER);
        instrumentation.runOnMainSync(new Runnable() {
            @Override
            public void run() {
                regPwdEditText.requestFocus();
            }
        });
        instrumentation.waitForIdleSync();
        instrumentation.sendStringSync("12345645");

        RelativeLayout hidePwdLayout = (RelativeLayout)currentActivity.findViewById(R.id.hidePwdLayout);
        assertNotNull(hidePwdLayout);
        // hidePwdLayout receives two real taps 500 ms apart, so its click handler runs twice
        // before registration is submitted.
        TouchUtils.clickView(this,hidePwdLayout);
        Thread.sleep(500);
        TouchUtils.clickView(this,hidePwdLayout);

        final Button regBtn = (Button)currentActivity.findViewById(R.id.registerUsr);
        assertNotNull(regBtn);
        instrumentation.runOnMainSync(new Runnable() {
            @Override
            public void run() {
                regBtn.requestFocus();
                regBtn.performClick();
            }
        });
        instrumentation.waitForIdleSync();
        Thread.sleep(1000);
        currentActivity.finish();
    }

    /**
     * 6.手机号已经注册过
     */
    public void testRegSamePhone()throws  Exception{


        Instrumentation instrumentation = getInstrumentation();
        Instrumentation.ActivityMonitor monitor = instrumentation.addMonitor(RegisterActivity.class.getName(),null,false);

        Intent  intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent .setClassName(instrumentation.getTargetContext(),RegisterActivity.class.getName());
        instrumentation.startActivitySync(intent);
        Activity currentActivity = getInstrumentation().waitForMonitorWithTimeout(monitor,500);
        Log.i(TAG,"6");
       // phone_layout is clicked on the main thread before the fields are filled, mirroring the
       // mail_layout step in the mail tests.
       final  LinearLayout phone_layout = (LinearLayout)currentActivity.findViewById(R.id.phone_layout);
        synchronized (RegisterActivityTest.this){
            instrumentation.runOnMainSync(new Runnable() {
                @Override
                public void run() {
                    phone_layout.requestFocus();
                    phone_layout.performClick();
                }
            });
        }
        instrumentation.waitForIdleSync();


        final EditText regUsrEditText = (EditText)currentActivity.findViewById(R.id.regUsr);
        assertNotNull(regUsrEditText);
        // A fixed number is used instead of a generated one, so after one successful registration
        // every later run submits an already-registered phone, the scenario in this test's
        // heading.
        instrumentation.sendStringSync("13900001111");
        sendKeys(KeyEvent.KEYCODE_ENTER);

        final EditText regPwdEditText = (EditText)currentActivity.findViewById(R.id.regPwd);
        assertNotNull(regPwdEditText);
        // Without explicit focus calls, this password relies on the preceding Enter having moved
        // input to the password field.
        instrumentation.sendStringSync("1234566");
        final Button regBtn = (Button)currentActivity.findViewById(R.id.registerUsr);
        assertNotNull(regBtn);
        synchronized (RegisterActivityTest.this){
            instrumentation.runOnMainSync(new Runnable() {
                @Override
                public void run() {
                    regBtn.requestFocus();
                    regBtn.performClick();
                }
            });
        }
        instrumentation.waitForIdleSync();
        Thread.sleep(1000);
        currentActivity.finish();
    }

    /**
     * 7.点击登录退出activity
     */
    public void testRegBackFinish() throws Exception{
        Instrumentation instrumentation = getInstrumentation();
        Instrumentation.ActivityMonitor monitor = instrumentation.addMonitor(RegisterActivity.class.getName(),null,false);

        Intent  intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent .setClassName(instrumentation.getTargetContext(),RegisterActivity.class.getName());
        instrumentation.startActivitySync(intent);
        Activity currentActivity = getInstrumentation().waitForMonitorWithTimeout(monitor,500);
        Log.i(TAG,"7");
        // The backLogin view is kept in a variable named phone_layout. It is clicked directly on
        // the main thread, without touch events.
        final  LinearLayout phone_layout = (LinearLayout)currentActivity.findViewById(R.id.backLogin);

        instrumentation.runOnMainSync(new Runnable() {
            @Override
            public void run() {
                phone_layout.requestFocus();
                phone_layout.performClick();
            }
        });
        instrumentation.waitForIdleSync();
        // finish is called only when the monitor produced an instance within its 500 ms timeout.
        if(null !=  currentActivity){
            currentActivity.finish();
        }
    }

}
