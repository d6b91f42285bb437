/*
 * Screen for writing a notice and sending it to chosen organization groups. Tapping the range row
 * either opens the group picker with the cached list in mSnrs, or first fetches that list on a
 * pool thread; the fetch callback fills mSnrs and posts to the handler, which opens the picker.
 * The picker's result arrives in onActivityResult and doWithSendRange turns it into the id string
 * mSendRange and the display text mSendRangeText. Tapping send validates the form and checks the
 * session, then posts the notice on a pool thread. Callback results reach the UI only as Message
 * codes handled by handler, which also dismisses the shared progress dialog.
 */
package com.dy.prta.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dy.prta.PrtApp;
import com.dy.prta.R;
import com.dy.prta.pojo.SendNotifyRange;
import com.dy.prta.pojo.SendNotifyRangeExpandable;
import com.dy.prta.util.ThreadPoolUtils;
import com.dy.sso.bean.SSOHTTP;
import com.dy.sso.util.Dysso;
import com.dy.sso.view.SSOListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.cny.awf.net.http.CBase;
import org.cny.awf.net.http.H;
import org.cny.awf.net.http.HCallback;
import org.cny.awf.net.http.HResp;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendSchoolNotifyActivity extends Activity {
	private static final Logger L = LoggerFactory.getLogger(SendSchoolNotifyActivity.class);

	/* views */
	private ImageView mComeBack;

	private LinearLayout mSendRangeLayout;
	private LinearLayout mAddAttachmentLayout;

	private TextView mTitleTV;
	private TextView mContentTV;
	private TextView mSendRangeTipTV;
	private TextView mSendRangeTV;
	private TextView mSendTV;

	private EditText mTitleET;
	private EditText mContentET;

	private View mTitleRoundBall;
	private View mContentRoundBall;

	/* data */
	private ArrayList<SendNotifyRangeExpandable> mSnrs = new ArrayList<SendNotifyRangeExpandable>();
	/**
	 * Groups chosen in the picker, as returned under "snr_selected"; doWithSendRange reads it to
	 * rebuild the two fields below.
	 */
	private ArrayList<SendNotifyRange> mSelectRange;
	/**
	 * Chosen group ids joined by "|", sent as the gids parameter; null or empty means no range,
	 * which isContentValid rejects.
	 */
	private String mSendRange;
	/**
	 * Chosen group names joined by ",", shown in mSendRangeTV; when empty, the handler shows the
	 * tip view instead.
	 */
	private String mSendRangeText;

	/* progress dialog */
	private ProgressDialog progressDialog;

	/* request code */
	protected static final int REQUEST_GET_SEND_RANGE = 1;

	/* handler's message arg */
	protected static final int MSG_LOAD_FAIL = 0;
	protected static final int MSG_LOAD_SUCCESS = 1;
	protected static final int MSG_LOAD_FAIL_NO_INTERNET = 2;
	/**
	 * Posted after the range list loads with at least one entry; the handler opens the picker for
	 * it.
	 */
	protected static final int MSG_LOAD_SEND_RANGE_SUCCESS = 3;
	/**
	 * Posted from onActivityResult once the range fields are rebuilt, so the range views refresh
	 * through the handler.
	 */
	protected static final int MSG_UPDATE_SEND_RANGE = 4;

	/* send notify callback */
	protected HCallback.HCacheCallback sendNotifyCallBack = new HCallback.HCacheCallback() {
		// Counts as sent only when code is 0 and data is exactly "success"; for example
		// {"code":0,"data":"ok"} gives MSG_LOAD_FAIL.
		public void onSuccess(CBase c, HResp resp, String data) throws Exception {
			Message msg = new Message();
			try {
				L.debug("sendHomework json : {}", data);

				JSONObject jsonObject = new JSONObject(data);
				if (jsonObject.getInt("code") == 0 && jsonObject.getString("data").equals("success")) {
					msg.what = MSG_LOAD_SUCCESS;
					handler.sendMessage(msg);
				} else {
					msg.what = MSG_LOAD_FAIL;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				// A malformed body or a missing key throws from the JSON getters; then no message
				// is posted, so no toast shows and only the dialog is dismissed.
				e.printStackTrace();
				hideProgressDialog();
			}
		}

		// Transport failures post the no-network code, which shows a different toast than a
		// server-side failure.
		public void onError(CBase c, String data, Throwable e) throws Exception {
			Message msg = new Message();
			msg.what = MSG_LOAD_FAIL_NO_INTERNET;
			handler.sendMessage(msg);
		}
	};

	/* get send range callback */
	protected HCallback.HCacheCallback getSendNotifyRangeCallBack = new HCallback.HCacheCallback() {
		// The data field is parsed with Gson as a list of SendNotifyRange, and each one is wrapped
		// and appended to mSnrs. A null or empty list is reported as a failure and leaves mSnrs
		// empty, so the next tap on the range row fetches again.
		public void onSuccess(CBase c, HResp resp, String data) throws Exception {
			Message msg = new Message();
			try {
				L.debug("sendHomework getSendNotifyRange json : {}", data);
				Gson gson = new Gson();
				JSONObject jsonObject = new JSONObject(data);
				if (jsonObject.getInt("code") == 0) {
					String str = jsonObject.getString("data");
					List<SendNotifyRange> snrs = gson.fromJson(str, new TypeToken<List<SendNotifyRange>>() {
					}.getType());
					L.debug("List<SendNotifyRange> : {}", snrs);
					if (snrs != null && snrs.size() > 0) {
						for (SendNotifyRange snr : snrs) {
							// Appends rather than replaces; this fetch runs only when mSnrs is
							// empty, so the list holds just this response.
							mSnrs.add(new SendNotifyRangeExpandable(snr));
						}

						msg.what = MSG_LOAD_SEND_RANGE_SUCCESS;
						handler.sendMessage(msg);
					} else {
						msg.what = MSG_LOAD_FAIL;
						handler.sendMessage(msg);
					}
				} else {
					msg.what = MSG_LOAD_FAIL;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				hideProgressDialog();
			}
		}

		public void onError(CBase c, String data, Throwable e) throws Exception {
			Message msg = new Message();
			msg.what = MSG_LOAD_FAIL_NO_INTERNET;
			handler.sendMessage(msg);
		}
	};

	/**
	 * Built with no Looper argument while the activity is created, so handleMessage runs on the
	 * main thread and every view update from the callbacks happens there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_FAIL:
				Toast.makeText(getApplicationContext(), "请求失败！", Toast.LENGTH_SHORT).show();
				hideProgressDialog();
				break;
			case MSG_LOAD_FAIL_NO_INTERNET:
				Toast.makeText(getApplicationContext(), "请求失败，请检查网络！", Toast.LENGTH_SHORT).show();
				hideProgressDialog();
				break;
			case MSG_LOAD_SUCCESS:
				Toast.makeText(getApplicationContext(), "发送成功！", Toast.LENGTH_SHORT).show();
				// Clearing both fields fires the text watchers, which fade out their labels; the
				// chosen range is kept for the next notice.
				mTitleET.setText(null);
				mContentET.setText(null);
				hideProgressDialog();
				break;
			case MSG_LOAD_SEND_RANGE_SUCCESS:
				Toast.makeText(getApplicationContext(), "加载成功！", Toast.LENGTH_SHORT).show();
				startSendNotifyRangeActivity();
				hideProgressDialog();
				break;
			case MSG_UPDATE_SEND_RANGE:
				// A visible tip is also what isContentValid treats as a missing range, so this
				// branch keeps the view and the validation in step.
				if (mSendRangeText == null || mSendRangeText.equals("")) {
					mSendRangeTipTV.setVisibility(View.VISIBLE);
					mSendRangeTV.setText("");
				} else {
					mSendRangeTipTV.setVisibility(View.GONE);
					mSendRangeTV.setText(mSendRangeText);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must run before initView, because findViewById needs the inflated layout.
		// initView must run before initClick, which attaches listeners to those fields.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_school_notify_page);

		initView();
		initClick();
	}

	/**
	 * 获取控件对象
	 */
	private void initView() {
		mComeBack = (ImageView) findViewById(R.id.send_homework_back);
		mSendRangeLayout = (LinearLayout) findViewById(R.id.send_homework_send_range_layout);
		mAddAttachmentLayout = (LinearLayout) findViewById(R.id.send_homework_add_attachment_layout);
		mTitleTV = (TextView) findViewById(R.id.send_homework_title_tv);
		mContentTV = (TextView) findViewById(R.id.send_homework_content_tv);
		mSendRangeTipTV = (TextView) findViewById(R.id.send_homework_send_range_tip_tv);
		mSendRangeTV = (TextView) findViewById(R.id.send_homework_send_range_tv);
		mSendTV = (TextView) findViewById(R.id.send_homework_send_tv);
		mTitleET = (EditText) findViewById(R.id.send_homework_title_et);
		mContentET = (EditText) findViewById(R.id.send_homework_content_et);
		mTitleRoundBall = (View) findViewById(R.id.send_homework_title_round_ball);
		mContentRoundBall = (View) findViewById(R.id.send_homework_content_round_ball);
	}

	/**
	 * 初始化点击事件
	 */
	private void initClick() {
		mComeBack.setOnClickListener(mFinishListener);
		addEditTextChangedListener(mTitleET, mTitleTV);
		addEditTextChangedListener(mContentET, mContentTV);
		setEditTextOnFocusChangeListener(mTitleET, mTitleTV, mTitleRoundBall);
		setEditTextOnFocusChangeListener(mContentET, mContentTV, mContentRoundBall);
		mSendRangeLayout.setOnClickListener(mClickSendRangeBtn);
		mSendTV.setOnClickListener(mSendListener);
	}

	/**
	 * 点击发送按钮事件
	 */
	private View.OnClickListener mSendListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The && short-circuits, so the login check, and any login prompt, happens only for a
			// form that already passes validation.
			if (isContentValid() && checkLogin()) {
				sendNotify();
			}
		}
	};
	
	/**
	 * 内容是否合法
	 */
	private boolean isContentValid() {
		boolean valid = false;
		// Lengths are measured on trimmed text, in UTF-16 chars, but sendNotify posts the
		// untrimmed text; "  ab  " passes as length 2 and is sent with its spaces. Title must be
		// 1–50 after trimming, content 1–300.
		if (mTitleET.getText().toString().trim().length() <= 0) {
			Toast.makeText(getApplicationContext(), "标题不能为空", Toast.LENGTH_SHORT).show();
		} else if (mTitleET.getText().toString().trim().length() > 50) {
			Toast.makeText(getApplicationContext(), "标题长度不能超过50个字符", Toast.LENGTH_SHORT).show();
		} else if (mContentET.getText().toString().trim().length() <= 0) {
			Toast.makeText(getApplicationContext(), "内容不能为空", Toast.LENGTH_SHORT).show();
		} else if (mContentET.getText().toString().trim().length() > 300) {
			Toast.makeText(getApplicationContext(), "内容长度不能超过300个字符", Toast.LENGTH_SHORT).show();
		} else if (mSendRangeTipTV.getVisibility() == View.VISIBLE || mSendRange == null || mSendRange.equals("")) {
			Toast.makeText(getApplicationContext(), "发送范围不能为空", Toast.LENGTH_SHORT).show();
		} else {
			valid = true;
		}
		return valid;
	}

	/**
	 * 检测用户是否登录
	 */
	private boolean checkLogin() {
		// Returns false whenever the session is invalid and starts the SSO login; onComplete does
		// nothing, so the send happens only on a later tap with a valid session.
		boolean loggedIn;
		Dysso sso = Dysso.createInstance(getApplicationContext());
		if (!sso.isSessionValid()) {
			L.debug("session invalid!");
			loggedIn = false;
			sso.login(this, new SSOListener() {
				@Override
				public void onComplete(SSOHTTP data) {

				}

				@Override
				public void onCancel() {
					Toast.makeText(getApplicationContext(), "请先登录", Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			loggedIn = true;
			L.debug("session valid!");
		}
		return loggedIn;
	}

	/**
	 * 点击跳转发送范围Activity
	 */
	private View.OnClickListener mClickSendRangeBtn = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reusing mSnrs keeps the state the picker last returned, since onActivityResult
			// stores the returned list back into it.
			if (mSnrs != null && mSnrs.size() > 0) {
				startSendNotifyRangeActivity();
			} else {
				getSendNotifyRange();
			}
		}
	};

	/**
	 * 点击返回按钮事件
	 */
	private View.OnClickListener mFinishListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * 获取发送范围
	 */
	private void getSendNotifyRange() {
		// The dialog is not cancelable, so it stays until the handler or a callback's catch block
		// calls hideProgressDialog.
		createProgressDialog(" 加载中，请稍候... ");
		ThreadPoolUtils.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				// The session token is the only parameter of this GET.
				params.add(new BasicNameValuePair("token", Dysso.getToken()));
				H.doGet(PrtApp.RcpHost + "usr/org/get-org-list", params, getSendNotifyRangeCallBack);
				L.debug("sendHomework request range url : {}", PrtApp.RcpHost + "usr/org/get-org-list");
			}
		});
	}

	/**
	 * 发送通知
	 */
	private void sendNotify() {
		createProgressDialog(" 发送中，请稍候... ");
		ThreadPoolUtils.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// 参数：token,title,content,roles,type,gids
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("token", Dysso.getToken()));
				// Title and content are read from the EditTexts on the pool thread when run
				// executes, not when send was tapped.
				params.add(new BasicNameValuePair("title", mTitleET.getText().toString()));
				params.add(new BasicNameValuePair("content", mContentET.getText().toString()));
				params.add(new BasicNameValuePair("roles", "student|parent|teacher|admin"));
				params.add(new BasicNameValuePair("type", "101"));
				// For example, groups 3 and 7 give gids "3|7", as built by doWithSendRange.
				params.add(new BasicNameValuePair("gids", mSendRange));

				H.doPost(PrtApp.RcpHost + "usr/org/notify", params, sendNotifyCallBack);
				// The URL is logged separately; the args are logged from index 1 so the token at
				// index 0 is left out.
				L.debug("sendHomework send url : {}", PrtApp.RcpHost + "usr/org/notify");
				// 日志中不输出token
				L.debug("sendHomework send args : {}", params.subList(1, params.size()));
			}
		});
	}

	/**
	 * The picker gets the whole cached list under "snr" and returns it under the same key, so
	 * selection state survives between visits.
	 */
	private void startSendNotifyRangeActivity() {
		Intent intent = new Intent(SendSchoolNotifyActivity.this, SendNotifyRangeActivity.class);
		intent.putExtra("snr", (ArrayList<SendNotifyRangeExpandable>) mSnrs);
		startActivityForResult(intent, REQUEST_GET_SEND_RANGE);
	}

	/**
	 * 添加是否有文字内容输入的监听
	 */
	private void addEditTextChangedListener(EditText et, final TextView tv) {
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The visibility checks make the label animate only on the empty/non-empty switch,
				// not on every keystroke.
				if (s.toString().length() > 0) {
					if (tv.getVisibility() == View.INVISIBLE) {
						tv.setAnimation(getShowTextViewAnimation());
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv.getVisibility() == View.VISIBLE) {
						tv.setAnimation(getHideTextViewAnimation());
						tv.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}

	/**
	 * 获取显示动画
	 */
	private Animation getShowTextViewAnimation() {
		// The label slides up from one own-height below while fading in, both lasting 300 ms
		// because the set's duration applies to each child.
		AnimationSet animationSet = new AnimationSet(false);
		Animation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0);
		Animation alphaAnimation = new AlphaAnimation(0, 1);
		animationSet.addAnimation(translateAnimation);
		animationSet.addAnimation(alphaAnimation);
		animationSet.setDuration(300);
		return animationSet;
	}

	/**
	 * 获取隐藏动画
	 */
	private Animation getHideTextViewAnimation() {
		Animation hideTextViewAnimation = new AlphaAnimation(1, 0);
		hideTextViewAnimation.setDuration(300);
		return hideTextViewAnimation;
	}

	/**
	 * 设置当前控件获得焦点变化的监听
	 */
	private void setEditTextOnFocusChangeListener(final EditText et, final TextView tv, final View view) {
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// A focused field turns its label blue. The ball pulse plays only if the field is
				// empty, which is when the label is still hidden.
				if (hasFocus) {
					tv.setTextColor(getResources().getColor(R.color.font_blue));
					if (et.getText().toString().length() <= 0) {
						view.setAnimation(getShowRoundBallAnimation(view));
						view.setVisibility(View.VISIBLE);
					}
				} else {
					tv.setTextColor(getResources().getColor(R.color.font_gray));
				}
			}
		});
	}

	/**
	 * 获取蓝色圆点显示动画
	 */
	private Animation getShowRoundBallAnimation(final View view) {
		// 蓝色圆点动画集合
		AnimationSet animationSet = new AnimationSet(false);
		// 缩放动画
		Animation mScaleAnimation = new ScaleAnimation(1.0f, 3.0f, 1.0f, 3.0f, Animation.RELATIVE_TO_SELF, 0.3f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		// Scales from 1x to 3x about a point 30% across and 50% down the ball. The fade starts 50
		// ms later, so the whole pulse ends at 250 ms.
		mScaleAnimation.setDuration(200);
		// 淡化动画
		Animation mAlphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		mAlphaAnimation.setDuration(200);
		mAlphaAnimation.setStartOffset(50);

		animationSet.addAnimation(mScaleAnimation);
		animationSet.addAnimation(mAlphaAnimation);
		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding the ball at the end makes it show only as a brief pulse, not stay on
				// screen.
				view.setVisibility(View.GONE);
			}
		});
		return animationSet;
	}

	/**
	 * 创建进度条对话框
	 * 
	 * @param msg
	 */
	private void createProgressDialog(String msg) {
		// Shows an indeterminate dialog with an empty title that the user cannot cancel, and
		// stores it in progressDialog, which hideProgressDialog reads.
		progressDialog = ProgressDialog.show(this, "", msg, true, false, null);
	}

	/**
	 * 隐藏进度条对话框
	 */
	private void hideProgressDialog() {
		// The null check covers a callback arriving before any dialog was created.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * 返回的发送范围进行处理
	 */
	private void doWithSendRange() {
		// Example: groups {id 3, "A"} and {id 7, "B"} build "3|" then "3|7|" and "A," then "A,B,";
		// the trailing separators are cut to "3|7" and "A,B".
		if (mSelectRange != null && mSelectRange.size() > 0) {
			mSendRange = "";
			mSendRangeText = "";
			for (SendNotifyRange snr : mSelectRange) {
				mSendRangeText += snr.getName() + ",";
				mSendRange += snr.getId() + "|";
			}
			if (mSendRange.endsWith("|")) {
				mSendRange = mSendRange.substring(0, mSendRange.length() - 1);
			}
			mSendRangeText = mSendRangeText.substring(0, mSendRangeText.length() - 1);
		} else {
			// An empty selection clears the range to null and the text to empty, so the tip shows
			// again and sending is blocked.
			mSendRange = null;
			mSendRangeText = "";
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK reply from the picker is handled; a cancelled picker leaves the cached
		// list and the chosen range unchanged.
		if (requestCode == REQUEST_GET_SEND_RANGE && resultCode == RESULT_OK) {
			try {
				// mSnrs is replaced with the returned list even when nothing was selected. A null
				// data intent throws here and is caught by the catch below.
				mSnrs = (ArrayList<SendNotifyRangeExpandable>) data.getSerializableExtra("snr");
				mSelectRange = (ArrayList<SendNotifyRange>) data.getSerializableExtra("snr_selected");

				// A missing selection extra leaves the current range as it is, while an empty list
				// clears it through doWithSendRange.
				if (mSelectRange != null) {
					doWithSendRange();

					Message msg = new Message();
					msg.what = MSG_UPDATE_SEND_RANGE;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Toggles a Button's selected state and swaps its text colour and background between
	 * gray/normal and white/blue; views that are not Buttons are ignored.
	 */
	private View.OnClickListener mClickObjectBtn = new View.OnClickListener() {
		public void onClick(View v) {
			if (v instanceof Button) {
				Button button = (Button) v;
				if (v.isSelected()) {
					v.setSelected(false);
					button.setTextColor(getResources().getColor(R.color.font_gray));
					button.setBackgroundResource(R.drawable.shape_send_notify_normal_btn);
				} else {
					v.setSelected(true);
					button.setTextColor(getResources().getColor(R.color.white));
					button.setBackgroundResource(R.drawable.shape_send_notify_blue_btn);
				}
			}
		}
	};

}
