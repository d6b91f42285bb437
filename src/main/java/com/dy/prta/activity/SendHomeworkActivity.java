/*
 * Screen for composing a homework notice: the user types a title and content, toggles one or more
 * recipient roles, and picks target groups on SendNotifyRangeActivity before posting. Group data
 * is fetched from the server on a pool thread, kept in mSnrs and handed to the range picker. The
 * picker's result comes back in onActivityResult, where doWithSendRange turns the selection into
 * group ids and display text. Both network callbacks and the range result report through one
 * Handler by message code, which shows toasts, updates views and dismisses the progress dialog. A
 * send runs only after isContentValid and then checkLogin pass, in that order.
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

public class SendHomeworkActivity extends Activity {

	private static final Logger L = LoggerFactory.getLogger(SendHomeworkActivity.class);
	
	/**
	 * Request code checked in onActivityResult to recognise the range picker's result.
	 */
	protected static final int REQUEST_GET_SEND_RANGE = 1;
	/**
	 * Message codes handled by handler; every code except MSG_UPDATE_SEND_RANGE also dismisses the
	 * progress dialog.
	 */
	protected static final int MSG_LOAD_FAIL = 0;
	protected static final int MSG_LOAD_SUCCESS = 1;
	protected static final int MSG_LOAD_FAIL_NO_INTERNET = 2;
	protected static final int MSG_LOAD_SEND_RANGE_SUCCESS = 3;
	protected static final int MSG_UPDATE_SEND_RANGE = 4;
	/**
	 * Ranges chosen on the picker; stays null until the first OK result arrives.
	 */
	private ArrayList<SendNotifyRange> mSelectRange;
	/**
	 * Group list shared with the picker and replaced by the list it returns, so selections made
	 * there carry over to the next visit; an empty list means it still has to be fetched.
	 */
	private ArrayList<SendNotifyRangeExpandable> mSnrs = new ArrayList<SendNotifyRangeExpandable>();
	private ProgressDialog progressDialog;
	private ImageView mComeBack;
	private Button mStudentBtn;
	private Button mTeacherBtn;
	private Button mParentBtn;
	private Button mAdminBtn;
	private LinearLayout mSendRangeLayout;
	private LinearLayout mAddEvaluationLayout;
	private LinearLayout mAddAttachmentLayout;
	private TextView mTitleTV;
	private TextView mContentTV;
	private TextView mSendRangeTipTV;
	private TextView mSendRangeTV;
	private TextView mSendTV;
	private EditText mTitleET;
	private EditText mContentET;
	/**
	 * Rebuilt by isContentValid before each send, e.g. student and parent selected gives
	 * "student|parent|".
	 */
	private String mRoles;
	/**
	 * Group ids joined with '|' and sent as gids; null when nothing is selected.
	 */
	private String mSendRange;
	/**
	 * Group names joined with commas and shown on the form; an empty string when nothing is
	 * selected.
	 */
	private String mSendRangeText;
	/**
	 * Small views that play a burst animation when an empty field gains focus, then are hidden.
	 */
	private View mTitleRoundBall;
	private View mContentRoundBall;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_homework_page);
		// Views must be looked up before initClick attaches listeners to them.
		initView();
		initClick();
	}

	private void initView() {
		mComeBack = (ImageView)findViewById(R.id.send_homework_back);
		mStudentBtn = (Button)findViewById(R.id.send_homework_object_student);
		mTeacherBtn = (Button)findViewById(R.id.send_homework_object_teacher);
		mParentBtn = (Button)findViewById(R.id.send_homework_object_parent);
		mAdminBtn = (Button)findViewById(R.id.send_homework_object_admin);
		mSendRangeLayout = (LinearLayout)findViewById(R.id.send_homework_send_range_layout);
		mAddEvaluationLayout = (LinearLayout)findViewById(R.id.send_homework_add_evaluation_layout);
		mAddAttachmentLayout = (LinearLayout)findViewById(R.id.send_homework_add_attachment_layout);
		mTitleTV = (TextView)findViewById(R.id.send_homework_title_tv);
		mContentTV = (TextView)findViewById(R.id.send_homework_content_tv);
		mSendRangeTipTV = (TextView)findViewById(R.id.send_homework_send_range_tip_tv);
		mSendRangeTV = (TextView)findViewById(R.id.send_homework_send_range_tv);
		mSendTV = (TextView)findViewById(R.id.send_homework_send_tv);
		mTitleET = (EditText)findViewById(R.id.send_homework_title_et);
		mContentET = (EditText)findViewById(R.id.send_homework_content_et);
		mTitleRoundBall = (View)findViewById(R.id.send_homework_title_round_ball);
		mContentRoundBall = (View)findViewById(R.id.send_homework_content_round_ball);
	}
	
	private void initClick() {
		mComeBack.setOnClickListener(mFinishListener);
		mStudentBtn.setOnClickListener(mClickObjectBtn);
		mTeacherBtn.setOnClickListener(mClickObjectBtn);
		mParentBtn.setOnClickListener(mClickObjectBtn);
		mAdminBtn.setOnClickListener(mClickObjectBtn);
		addEditTextChangedListener(mTitleET, mTitleTV);
		addEditTextChangedListener(mContentET, mContentTV);
		setEditTextOnFocusChangeListener(mTitleET, mTitleTV, mTitleRoundBall);
		setEditTextOnFocusChangeListener(mContentET, mContentTV, mContentRoundBall);
		mSendRangeLayout.setOnClickListener(mClickSendRangeBtn);
		mSendTV.setOnClickListener(mSendListener);
	}
	
	/**
	 * The && short-circuits, so the login check, and any login screen it opens, runs only once the
	 * form is valid.
	 */
	private View.OnClickListener mSendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isContentValid() && checkLogin()) {
				sendNotify();
			}
		}
	};
	
	/**
	 * Checks run in order and stop at the first failure, each with its own toast; lengths count
	 * the trimmed text. Returns true only for a title of 1 to 50 characters, content of 1 to 300,
	 * at least one role and a chosen range; it also fills mRoles as a side effect.
	 */
	private boolean isContentValid() {
		boolean valid = false;
		if (mTitleET.getText().toString().trim().length() <= 0) {
			Toast.makeText(getApplicationContext(), "标题不能为空", Toast.LENGTH_SHORT).show();
		} else if (mTitleET.getText().toString().trim().length() > 50) {
			Toast.makeText(getApplicationContext(), "标题长度不能超过50个字符", Toast.LENGTH_SHORT).show();
		} else if (mContentET.getText().toString().trim().length() <= 0) {
			Toast.makeText(getApplicationContext(), "内容不能为空", Toast.LENGTH_SHORT).show();
		} else if (mContentET.getText().toString().trim().length() > 300) {
			Toast.makeText(getApplicationContext(), "内容长度不能超过300个字符", Toast.LENGTH_SHORT).show();
		} else if (!mStudentBtn.isSelected() && !mTeacherBtn.isSelected() &&
				   !mParentBtn.isSelected() && !mAdminBtn.isSelected()) {
			Toast.makeText(getApplicationContext(), "发送对象不能为空", Toast.LENGTH_SHORT).show();
		} else {
			// selected roles joined with '|'
			mRoles = "";
			if (mStudentBtn.isSelected()) {
				mRoles += "student|";
			}
			if (mTeacherBtn.isSelected()) {
				mRoles += "teacher|";
			}
			if (mParentBtn.isSelected()) {
				mRoles += "parent|";
			}
			if (mAdminBtn.isSelected()) {
				mRoles += "admin|";
			}
			// handler shows the tip when the range text is empty, so a visible tip counts as no
			// range, as do missing ids.
			if (mSendRangeTipTV.getVisibility() == View.VISIBLE || mSendRange == null || mSendRange.equals("")) {
				Toast.makeText(getApplicationContext(), "发送范围不能为空", Toast.LENGTH_SHORT).show();
			} else {
				valid = true;
			}					
		}
		return valid;
	}
	
	/**
	 * Returns true only for a valid session. Otherwise it starts the login flow and returns false
	 * at once, so no send follows the login; the user must tap send again. Cancelling login shows
	 * a toast.
	 */
	private boolean checkLogin() {
		boolean logged = false;
		Dysso sso = Dysso.createInstance(getApplicationContext());
		if (!sso.isSessionValid()) {
			L.debug("session invalid!");
			sso.login(SendHomeworkActivity.this, new SSOListener() {
				@Override
				public void onComplete(SSOHTTP data) {
				}
				@Override
				public void onCancel() {
					Toast.makeText(getApplicationContext(), "请先登录", Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			logged = true;
			L.debug("session valid!");
		}
		return logged;
	}
	
	/**
	 * On code 0 with a non-empty data array, wraps each item as SendNotifyRangeExpandable, appends
	 * it to mSnrs and asks the handler to open the picker; an empty list or a nonzero code yields
	 * MSG_LOAD_FAIL.
	 */
	protected HCallback.HCacheCallback getSendNotifyRangeCallBack = new HCallback.HCacheCallback() {
		
		@Override
		public void onError(CBase request, String cache, Throwable err) throws Exception {
			Message msg = new Message();
			msg.what = MSG_LOAD_FAIL_NO_INTERNET;
			handler.sendMessage(msg);
		}
		
		@Override
		public void onSuccess(CBase request, HResp res, String data) throws Exception {
			Message msg = new Message();
			try {
				L.debug("sendHomework getSendNotifyRange json : {}", data);
				Gson gson = new Gson();
				JSONObject json = new JSONObject(data);
				if (json.getInt("code") == 0) {
					String dataTemp = json.getString("data");
					java.lang.reflect.Type type = new TypeToken<List<SendNotifyRange>>(){}.getType();
					ArrayList<SendNotifyRange> snrs = gson.fromJson(dataTemp, type);
					L.debug("List<SendNotifyRange> : {}", snrs);
					if (snrs != null && snrs.size() > 0) {
						for (SendNotifyRange snr : snrs) {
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
	};
	
	/**
	 * Success needs code 0 and data equal to "success"; any other response is reported as a
	 * request failure.
	 */
	protected HCallback.HCacheCallback sendNotifyCallBack = new HCallback.HCacheCallback() {
		
		@Override
		public void onError(CBase request, String cache, Throwable err) throws Exception {
			Message msg = new Message();
			msg.what = MSG_LOAD_FAIL_NO_INTERNET;
			handler.sendMessage(msg);
		}
		
		@Override
		public void onSuccess(CBase request, HResp res, String data) throws Exception {
			Message msg = new Message();
			try {
				L.debug("sendHomework json : {}", data);
				JSONObject json = new JSONObject(data);
				if (json.getInt("code") == 0 && json.getString("data").equals("success")) {
					msg.what = MSG_LOAD_SUCCESS;
					handler.sendMessage(msg);
				} else {
					msg.what = MSG_LOAD_FAIL;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				hideProgressDialog();
			}
		}
	};

	/**
	 * Created as a field on the main thread, so messages sent from the pool-thread callbacks are
	 * handled on the UI thread, where views, toasts and dialogs may be touched.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_FAIL:
				Toast.makeText(getApplicationContext(), "请求失败！", Toast.LENGTH_SHORT).show();
				hideProgressDialog();
				break;
			case MSG_LOAD_SUCCESS:
				Toast.makeText(getApplicationContext(), "发送成功！", Toast.LENGTH_SHORT).show();
				// Only the text fields are cleared; roles and range stay selected for the next
				// notice.
				mTitleET.setText(null);
				mContentET.setText(null);
				hideProgressDialog();
				break;
			case MSG_LOAD_FAIL_NO_INTERNET:
				Toast.makeText(getApplicationContext(), "请求失败，请检查网络！", Toast.LENGTH_SHORT).show();
				hideProgressDialog();
				break;
			case MSG_LOAD_SEND_RANGE_SUCCESS:
				Toast.makeText(getApplicationContext(), "加载成功！", Toast.LENGTH_SHORT).show();
				startSendNotifyRangeActivity();
				hideProgressDialog();
				break;
			case MSG_UPDATE_SEND_RANGE:
				// Tip and range text exclude each other: empty text shows the tip, otherwise the
				// names replace it.
				if (mSendRangeText == null || mSendRangeText.equals("")) {
					mSendRangeTipTV.setVisibility(View.VISIBLE);
					mSendRangeTV.setText("");
				} else {
					mSendRangeTipTV.setVisibility(View.GONE);
					mSendRangeTV.setText(mSendRangeText);
				}
				break;
			}
		};
	};
	
	/**
	 * Shows a dialog that cannot be cancelled, then requests the group list off the UI thread with
	 * the SSO token; the callback's handler message dismisses the dialog.
	 */
	private void getSendNotifyRange() {
		createProgressDialog(" 加载中，请稍候... ");
		ThreadPoolUtils.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
				args.add(new BasicNameValuePair("token", Dysso.getToken()));
				H.doGet(PrtApp.RcpHost + "usr/org/get-org-list", args, getSendNotifyRangeCallBack);
				L.debug("sendHomework request range url : {}", PrtApp.RcpHost + "usr/org/get-org-list");
			}
		});
	}
	
	/**
	 * Title and content are read from the views inside the runnable, when it runs, while mRoles
	 * and mSendRange hold the values computed by the last validation.
	 */
	private void sendNotify() {
		createProgressDialog(" 发送中，请稍候... ");
		ThreadPoolUtils.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
				args.add(new BasicNameValuePair("token", Dysso.getToken()));
				args.add(new BasicNameValuePair("title", mTitleET.getText().toString()));
				args.add(new BasicNameValuePair("content", mContentET.getText().toString()));
				args.add(new BasicNameValuePair("roles", mRoles));
				args.add(new BasicNameValuePair("type", "102"));
				args.add(new BasicNameValuePair("gids", mSendRange));
				H.doPost(PrtApp.RcpHost + "usr/org/notify", args, sendNotifyCallBack);
				L.debug("sendHomework send url : {}", PrtApp.RcpHost + "usr/org/notify");
				// the token entry is left out of the log
				L.debug("sendHomework send args : {}", args.subList(1, args.size()));
			}
		});
	}
	
	/**
	 * Fetches groups only while mSnrs is empty; later taps reuse it, so earlier selections on the
	 * picker are kept.
	 */
	private View.OnClickListener mClickSendRangeBtn = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mSnrs == null || mSnrs.size() <= 0) {
				getSendNotifyRange();
			} else {
				startSendNotifyRangeActivity();
			}
		}
	};
	
	private void startSendNotifyRangeActivity() {
		// mSnrs goes to the picker as a Serializable extra; the picker returns an updated list
		// that replaces it in onActivityResult.
		final Intent intent = new Intent(this, SendNotifyRangeActivity.class);
		intent.putExtra(SendNotifyRangeActivity.DATA, mSnrs);
		startActivityForResult(intent, REQUEST_GET_SEND_RANGE);
	}
	
	private View.OnClickListener mFinishListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * Shows the label while the field has text and hides it when emptied; the visibility checks
	 * keep the animation from replaying on every keystroke.
	 */
	private void addEditTextChangedListener(final EditText et, final TextView tv) {
		et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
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
	 * The label slides up from one own height below while fading in, both over 300 ms.
	 */
	private Animation getShowTextViewAnimation() {
		AnimationSet as = new AnimationSet(false);
		Animation a_translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, 
													   Animation.RELATIVE_TO_SELF, 0.0f, 
													   Animation.RELATIVE_TO_SELF, 1.0f, 
													   Animation.RELATIVE_TO_SELF, 0.0f);
		Animation a_alpha = new AlphaAnimation(0.0f, 1.0f);
		as.addAnimation(a_translate);
		as.addAnimation(a_alpha);
		as.setDuration(300);
		return as;
	}
	
	private Animation getHideTextViewAnimation() {
		Animation a = new AlphaAnimation(1.0f, 0.0f);
		a.setDuration(300);
		return a;
	}
	
	/**
	 * On focus the label turns blue and, if the field is empty, the ball plays its burst; losing
	 * focus turns the label gray.
	 */
	private void setEditTextOnFocusChangeListener(final EditText et, final TextView tv, final View view) {
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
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
	 * The ball grows to three times its size around a pivot at 30% of its width and 50% of its
	 * height over 200 ms, while fading out from 50 ms to 250 ms.
	 */
	private Animation getShowRoundBallAnimation(final View view) {
		AnimationSet as = new AnimationSet(false);
		Animation a_scale = new ScaleAnimation(1.0f, 3.0f, 1.0f, 3.0f, Animation.RELATIVE_TO_SELF, 0.3f, Animation.RELATIVE_TO_SELF, 0.5f);
		a_scale.setDuration(200);
		Animation a_alpha = new AlphaAnimation(1.0f, 0.0f);
		a_alpha.setDuration(200);
		a_alpha.setStartOffset(50);
		as.addAnimation(a_scale);
		as.addAnimation(a_alpha);
		as.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hidden at the end so the ball does not remain after the burst.
				view.setVisibility(View.GONE);
			}
		});
		return as;
	}
	
	/**
	 * Toggles a role button; its selected state is what isContentValid reads, and the text colour
	 * and background only mirror it.
	 */
	private Button.OnClickListener mClickObjectBtn = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v instanceof Button) {
				Button btn = (Button)v;
				if (v.isSelected()) {
					v.setSelected(false);
					btn.setTextColor(getResources().getColor(R.color.font_gray));
					btn.setBackgroundResource(R.drawable.shape_send_notify_normal_btn);
				} else {
					v.setSelected(true);
					btn.setTextColor(getResources().getColor(R.color.white));
					btn.setBackgroundResource(R.drawable.shape_send_notify_blue_btn);
				}
			}
		}
	};
	
	private void createProgressDialog(String message) {
		// The dialog is indeterminate and cannot be cancelled, so it stays until a handler message
		// or a parse failure dismisses it.
		progressDialog = ProgressDialog.show(this, "", message, true, false, null);
	}
	
	private void hideProgressDialog() {
		// The null check covers a dismiss before any dialog was created.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_GET_SEND_RANGE) {
			// Only an OK result is used; leaving the picker with back gives no OK result, so the
			// current range stays.
			if (resultCode == RESULT_OK) {
				try {
					// Both extras replace local state; a missing or mismatched extra throws and is
					// only logged, leaving the range text unchanged.
					mSnrs = (ArrayList<SendNotifyRangeExpandable>)data.getSerializableExtra(SendNotifyRangeActivity.DATA);
					mSelectRange = (ArrayList<SendNotifyRange>)data.getSerializableExtra(SendNotifyRangeActivity.DATA_HAS_SELECTED);
					doWithSendRange();
					Message msg = new Message();
					msg.what = MSG_UPDATE_SEND_RANGE;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	// builds the '|'-joined group ids and the comma-joined display text
	private void doWithSendRange() {
		// Example: ranges (id 5, name A) and (id 7, name B) give mSendRange "5|7" and
		// mSendRangeText "A,B"; an empty selection gives null and "", which isContentValid
		// rejects.
		if (mSelectRange == null || mSelectRange.size() <= 0) {
			mSendRange = null;
			mSendRangeText = "";
		} else {
			mSendRange = "";
			mSendRangeText = "";
			for (SendNotifyRange snr : mSelectRange) {
				mSendRangeText += snr.getName() + ",";
				mSendRange += snr.getId() + "|";
			}
			if (mSendRange.endsWith("|")) {
				mSendRange = mSendRange.substring(0, mSendRange.length() - 1);
			}
			// The list is non-empty here, so the text always ends with one trailing comma to cut.
			mSendRangeText = mSendRangeText.substring(0, mSendRangeText.length() - 1);;
		}
	}
}
