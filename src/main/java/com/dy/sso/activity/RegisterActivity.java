/*
 * Registers a new account by phone number or by email from one screen with two tabs. Tab clicks
 * flip isMail and swap which input form and tab artwork are shown. The register button reads the
 * fields of the active form, validates them, shows a spinner and posts the credentials via
 * H.doPost. The cback callback parses the JSON reply; on code 0 it stores the user and the
 * cookie-derived token through DataHelper, broadcasts the token locally, hands the result to
 * Dysso, and closes this screen and any LoginActivity still referenced. onCreate must run initView
 * and initLoading before any click, since the handlers use the views and dialog they create.
 */
package com.dy.sso.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dy.db.DataHelper;
import com.dy.db.UserInfo;
import com.dy.sso.bean.SSOHTTP;
import com.dy.sso.bean.SsoDataUsr;
import com.dy.sso.config.Config;
import com.dy.sso.util.Dysso;
import com.dy.sso.util.Tools;
import com.dy.ssosdk.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.cny.awf.net.http.CBase;
import org.cny.awf.net.http.H;
import org.cny.awf.net.http.HCallback;
import org.cny.awf.net.http.HResp;
import org.json.JSONObject;

/**
 * Acts as its own click listener, so every clickable view set up in initView routes through
 * onClick, which dispatches on the view id.
 */
public class RegisterActivity extends Activity implements View.OnClickListener {
    public static final String TAG = "RegisterActivity";

    private LinearLayout backLogin;
    private DataHelper dataHelper;
    private EditText regUsr;
    private EditText regPwd;
    private EditText regUsr_email;
    private EditText regPwd_email;
    private Button regBtn;
    private RelativeLayout hidePwdLayout;
    private RelativeLayout hidePwdLayout_email;
    private ImageView hidePwdImage;
    private ImageView hidePwdImage_email;
    private LinearLayout phoneLayout;
    private LinearLayout mailLayout;
    private ProgressDialog progressDialog;
    /**
     * Toggled by showHidePwd; it starts false, so the first tap on the phone form's eye icon
     * switches regPwd to the masked input type.
     */
    private Boolean showPassword = false;
    private Boolean showPassword_email = false;
    private ImageView phoneImgLabel;
    private ImageView topMailImg;
    private ImageView topPhoneImg;
    private TextView topMailText;
    private TextView topPhoneText;
    /**
     * True while the email tab is active. initView sets it false so registration starts in phone
     * mode, and registerBtn reads it to pick the field pair and validator.
     */
    private Boolean isMail;
    /**
     * Containers of the email and phone forms; changeMail and changePhone each show one of them
     * and hide the other.
     */
    private View emailLayout;
    private View phoneLayout_f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.toolbar);

        // Points the H helper at this activity before any request is issued from registerBtn.
        H.CTX = this;
        // The null check keeps a single DataHelper for the activity, and it is built on the
        // application context rather than the activity itself.
        if (this.dataHelper == null) {
            this.dataHelper = new DataHelper(this.getApplicationContext());
        }
        initView();
        initLoading();
    }

    private void initView() {
        regUsr = (EditText) findViewById(R.id.regUsr);
        regPwd = (EditText) findViewById(R.id.regPwd);
        regUsr_email = (EditText) findViewById(R.id.regUsr_imail);
        regPwd_email = (EditText) findViewById(R.id.regPwd_email);


        regBtn = (Button) findViewById(R.id.registerUsr);
        phoneLayout = (LinearLayout) findViewById(R.id.phone_layout);
        mailLayout = (LinearLayout) findViewById(R.id.mail_layout);
        phoneImgLabel = (ImageView) findViewById(R.id.phone_imglabel);
        topPhoneImg = (ImageView) findViewById(R.id.top_phone_label);
        topMailImg = (ImageView) findViewById(R.id.top_mail_label);
        topPhoneText = (TextView) findViewById(R.id.top_phone_text);
        topMailText = (TextView) findViewById(R.id.top_mail_text);

        regBtn.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        mailLayout.setOnClickListener(this);
        // Phone registration is the default mode, and the phone tab is marked pressed to match.
        isMail = false;
        phoneLayout.setFocusable(true);
        phoneLayout.setPressed(true);

        backLogin = (LinearLayout) findViewById(R.id.backLogin);
        backLogin.setOnClickListener(this);

        hidePwdLayout = (RelativeLayout) findViewById(R.id.hidePwdLayout);
        hidePwdLayout.setOnClickListener(this);
        hidePwdImage = (ImageView) findViewById(R.id.hidePwdImg);

        hidePwdLayout_email = (RelativeLayout) findViewById(R.id.hidePwdLayout_email);
        hidePwdLayout_email.setOnClickListener(this);
        hidePwdImage_email = (ImageView) findViewById(R.id.hidePwdImg_email);

        phoneLayout_f = findViewById(R.id.phone_layout_f);
        emailLayout = findViewById(R.id.email_layout);

    }

    /**
     * Builds the spinner once; registerBtn shows it before posting, and both callback paths
     * dismiss it.
     */
    private void initLoading() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在注册，请稍等.....");
        progressDialog.setIndeterminate(false);
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by view id; an id not listed here is ignored.
        int resId = v.getId();
        if (resId == R.id.registerUsr) {
            registerBtn(); //注册按钮
        } else if (resId == R.id.backLogin) {
            this.finish();  //返回
        } else if (resId == R.id.hidePwdLayout) { //显示密码
            showHidePwd();
        } else if (resId == R.id.phone_layout) { //选择手机注册
            // isMail is set before the layout swap so that the next registerBtn call reads the
            // matching field pair.
            isMail = false;
            changePhone();
        } else if (resId == R.id.mail_layout) {  //选择邮件注册
            isMail = true;
            changeMail();
        } else if (resId == R.id.hidePwdLayout_email) {
            showHidePwdEmail();
        }
    }

    private void showHidePwdEmail() {
        // Flips the flag first, then applies it: false gives the visible-password input type and
        // the show icon, true gives masked text and the hide icon.
        showPassword_email = showPassword_email ? false : true;
        if (!showPassword_email) {
            regPwd_email.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            hidePwdImage_email.setBackgroundResource(R.drawable.sso_showpwd);
        } else {
            regPwd_email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            hidePwdImage_email.setBackgroundResource(R.drawable.sso_hidepwd);
        }
    }

    /**
     * Reads the active form's fields, trimmed, and checks them in order: account format for the
     * current mode, then empty password, then password length. The first failure is shown as a
     * toast and stops the request.
     */
    private void registerBtn() {
        String usr = null;
        String pwd = null;
        if (isMail) {
            usr = regUsr_email.getText().toString().trim();
            pwd = regPwd_email.getText().toString().trim();
        } else {
            usr = regUsr.getText().toString().trim();
            pwd = regPwd.getText().toString().trim();
        }

        if (isMail && !Tools.isValidEmail(usr)) {
            Toast.makeText(RegisterActivity.this, "邮箱格式错误，请重新输入", Toast.LENGTH_LONG).show();
        } else if (!isMail && !Tools.isMobileNO(usr)) {
            Toast.makeText(RegisterActivity.this, "请输入11位手机号码", Toast.LENGTH_LONG).show();
        } else if (pwd.length() == 0) {
            Toast.makeText(RegisterActivity.this, "请输入密码", Toast.LENGTH_LONG).show();
        } else if (pwd.length() < 6 || pwd.length() > 16) {
            Toast.makeText(RegisterActivity.this, "密码格式错误,请输入6-16位字符或数字", Toast.LENGTH_LONG).show();
        } else {
            // The spinner is shown before the request and is dismissed in cback, or below if
            // encoding throws.
            progressDialog.show();
            try {
                // Both values are URL-encoded as UTF-8 and appended to the registration address as
                // usr and pwd query parameters; the reply arrives in cback.
                H.doPost(Config.RegAddr() + "?" + "&usr=" + URLEncoder.encode(usr.trim(), "UTF-8")
                        + "&pwd=" + URLEncoder.encode(pwd.trim(), "UTF-8"), cback);
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch only closes the spinner
                // if it is ever reached.
                progressDialog.dismiss();
                e.printStackTrace();
            }
        }
    }

    //显示手机注册界面
    private void changePhone() {
        // Hides the email form and restyles both tabs and the form's leading icon so the phone tab
        // appears selected.
        emailLayout.setVisibility(View.GONE);
        phoneLayout_f.setVisibility(View.VISIBLE);
        phoneImgLabel.setImageDrawable(getResources().getDrawable(R.drawable.sso_reg_phone_icon));
        phoneLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.sso_reg_topleft_bg_press));
        mailLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.sso_reg_topright_bg_normal));
        topMailImg.setImageDrawable(getResources().getDrawable(R.drawable.sso_reg_mail_normal));
        topMailText.setTextColor(getResources().getColor(R.color.reg_toptagtext_color));

        topPhoneImg.setImageDrawable(getResources().getDrawable(R.drawable.sso_reg_phone_press));
        topPhoneText.setTextColor(getResources().getColor(R.color.whiteBg));

    }

    //显示邮箱注册界面
    private void changeMail() {
        // Mirror of changePhone: the phone form is hidden, and the mail tab gets the pressed
        // artwork and white text.
        phoneLayout_f.setVisibility(View.GONE);
        emailLayout.setVisibility(View.VISIBLE);
        mailLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.sso_reg_topright_bg_press));
        phoneLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.sso_reg_topleft_bg_normal));
        phoneImgLabel.setImageDrawable(getResources().getDrawable(R.drawable.sso_reg_mail_icon));

        topMailImg.setImageDrawable(getResources().getDrawable(R.drawable.sso_reg_mail_press));
        topMailText.setTextColor(getResources().getColor(R.color.whiteBg));

        topPhoneImg.setImageDrawable(getResources().getDrawable(R.drawable.sso_reg_phone_normal));
        topPhoneText.setTextColor(getResources().getColor(R.color.reg_toptagtext_color));
    }


    private void showHidePwd() {
        // Same toggle as showHidePwdEmail, applied to the phone form's password field regPwd.
        showPassword = showPassword ? false : true;
        if (!showPassword) {
            regPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            hidePwdImage.setBackgroundResource(R.drawable.sso_showpwd);
        } else {
            regPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            hidePwdImage.setBackgroundResource(R.drawable.sso_hidepwd);
        }

    }

    /**
     * Handles the registration reply. A JSON body with code 0 means success; any other code shows
     * the server's msg text as a toast.
     */
    protected HCallback.HCacheCallback cback = new HCallback.HCacheCallback() {
        @Override
        public void onSuccess(CBase base, HResp res, String data) throws Exception {
            // Dismissed first so the spinner closes whatever the reply holds, including replies
            // that fail to parse below.
            RegisterActivity.this.progressDialog.dismiss();
            Log.i(TAG, data);
            try {
                JSONObject json = new JSONObject(data);
                Gson gson = new Gson();
                if (json.getInt("code") == 0) {
                    // The data object is decoded into SsoDataUsr; its tid becomes the stored user
                    // id, and the whole object is re-serialised into attrs.
                    SsoDataUsr sso = gson.fromJson(json.getString("data"), new TypeToken<SsoDataUsr>() {
                    }.getType());
                    // The session token is taken from the Set-Cookie response header, not from the
                    // JSON body.
                    String token = getCookie(res.getHeaders());
                    UserInfo info = new UserInfo();
                    info.setUserId(sso.getTid());
                    info.setToken(token);
                    info.setAttrs(gson.toJson(sso));
                    if (dataHelper != null) {
                        dataHelper.SaveUserInfo(info);
                    }
                    SSOHTTP http = new SSOHTTP();
                    http.setToken(token);
                    http.setUsr(sso);
                    // Listeners are notified in two ways: a local SSO broadcast carrying only the
                    // token, and Dysso.HandleListener with both token and user.
                    sendBroadCast(http);
                    Dysso.HandleListener(http);

                    // Closes the login screen as well, so the user does not land back on it after
                    // registering.
                    if (LoginActivity.loginActivity != null)
                        LoginActivity.loginActivity.finish();
                    RegisterActivity.this.finish();
                    Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(RegisterActivity.this, json.getString("msg"), Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                // Any parse or storage failure is only logged; the user sees no toast and the
                // screen stays open.
                Log.i(TAG, e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        public void onError(CBase c, String cache, Throwable err) throws Exception {
            // Network failures close the spinner and show a retry message, and the entered fields
            // are left as they were.
            RegisterActivity.this.progressDialog.dismiss();
            Toast.makeText(RegisterActivity.this, "网络连接失败，请检测网络后重试", Toast.LENGTH_LONG).show();
        }
    };

    private void sendBroadCast(SSOHTTP data) {
        // Sent through LocalBroadcastManager, so only receivers registered in this app for the SSO
        // action get the token extra.
        Intent mIntent = new Intent("SSO");
        mIntent.putExtra("token", data.getToken());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(mIntent);
    }

    private String getCookie(Map<String, String> headers) {
        Log.i(TAG, "get cooke");
        // Keeps the text before the first ';' and returns what follows the first '=': a header of
        // 'sid=abc; Path=/' gives 'sid=abc' and then 'abc'. An empty prefix returns an empty
        // token.
        String cookie = headers.get("Set-Cookie");
        cookie = cookie.substring(0, cookie.indexOf(";"));
        return !cookie.equals("") ? cookie.split("=")[1] : "";
    }
}
