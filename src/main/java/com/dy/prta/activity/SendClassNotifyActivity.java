/*
 * Lets the user write a class notification with a title and content, choose whom it goes to, and
 * post it to the server. Tapping the range row loads the organization list once on a background
 * pool and opens SendNotifyRangeActivity with it. The result replaces the cached list and the
 * selection, which doWithSendRange turns into an id string and a display string. Network callbacks
 * never touch views directly; they post message codes to the handler, which shows toasts,
 * dismisses the progress dialog and updates labels. Sending runs only after validation passes and
 * the single sign-on session is valid.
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

public class SendClassNotifyActivity extends Activity {

	private static final Logger LOG = LoggerFactory.getLogger(SendClassNotifyActivity.class);

	/**
	 * Request code for the range picker; onActivityResult ignores results carrying any other code.
	 */
	protected static final int REQUEST_GET_SEND_RANGE = 1;
	/**
	 * Message codes sent to the handler; each value selects one branch of its switch.
	 */
	protected static final int MSG_LOAD_FAIL = 0;
	protected static final int MSG_LOAD_SUCCESS = 1;
	protected static final int MSG_LOAD_FAIL_NO_INTERNET = 2;
	protected static final int MSG_LOAD_SEND_RANGE_SUCCESS = 3;
	protected static final int MSG_UPDATE_SEND_RANGE = 4;

	private LinearLayout mSendRangeLayout;
	private LinearLayout mAddAttachmentLayout;
	private ImageView mComeBack;
	private TextView mTitleTV;
	private TextView mContentTV;
	private TextView mSendRangeTipTV;
	private TextView mSendRangeTV;
	private EditText mTitleET;
	private EditText mContentET;
	private TextView mSendTV;
	private View mTitleRoundBall;
	private View mContentRoundBall;
	private ProgressDialog progressDialog;

	/**
	 * Range options shown by the picker. It starts empty, so the first tap on the range row
	 * triggers a server load. Later it is replaced by the list the picker hands back, which keeps
	 * the user's expand state.
	 */
	private ArrayList<SendNotifyRangeExpandable> mSnrs = new ArrayList<SendNotifyRangeExpandable>();
	/**
	 * Ranges the user ticked, as returned by the picker; null or empty means nothing is chosen.
	 */
	private ArrayList<SendNotifyRange> mSelectRange;
	
	/**
	 * Comma-joined range names shown in the range label; empty when nothing is chosen.
	 */
	private String mSendRangeText;
	/**
	 * Pipe-joined range ids sent as "gids"; null when nothing is chosen, which makes validation
	 * fail.
	 */
	private String mSendRange;
	
	private View.OnClickListener mSendListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Validation runs first so an invalid form never starts a login flow.
			if (isContentValid()) {
				// When the session is invalid this starts a login and returns false. The login
				// listener does nothing on completion, so the user must tap send again after
				// logging in.
				if (checkLogin()) { // 检查登录状态
					sendNotify();
				}
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_class_notify_page);

		initView();
		initClick();
	}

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
		mTitleRoundBall = findViewById(R.id.send_homework_title_round_ball);
		mContentRoundBall = findViewById(R.id.send_homework_content_round_ball);
	}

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
	 * Checks run in order and stop at the first failure, showing one toast. Title and content are
	 * measured after trimming, so a title of only spaces counts as empty. The title may be 1 to 50
	 * characters and the content 1 to 300. The range check fails while the "choose range" tip is
	 * visible or no id string exists.
	 */
	private boolean isContentValid() {
		boolean result = false;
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
			result = true;
		}
		return result;
	}

	private boolean checkLogin() {
		// Returns true only when the existing session is valid. Otherwise it returns false at
		// once, before the asynchronous login finishes.
		Dysso sso = Dysso.createInstance(getApplicationContext());
		boolean result = true;
		if (!sso.isSessionValid()) {
			LOG.debug("session invalid!");
			result = false;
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
			LOG.debug("session valid!");
		}

		return result;
	}

	/**
	 * Handles the organization-list response. This callback may run off the main thread, so every
	 * UI effect goes through the handler.
	 */
	protected HCallback.HCacheCallback getSendNotifyRangeCallBack = new HCallback.HCacheCallback() {

		@Override
		public void onError(CBase c, String cache, Throwable err) throws Exception {
			Message msg = new Message();
			msg.what = MSG_LOAD_FAIL_NO_INTERNET;
			handler.sendMessage(msg);
		}

		@Override
		public void onSuccess(CBase c, HResp res, String data) throws Exception {
			Message msg = new Message();
			try {
				LOG.debug("sendHomework getSendNotifyRange json : {}", data);
				Gson gson = new Gson();
				JSONObject obj = new JSONObject(data);
				// A nonzero code, or a "data" array that is null or empty, is reported as a
				// general load failure. On success each range is wrapped and appended to mSnrs
				// before the handler opens the picker.
				if (obj.getInt("code") == 0) {
					String rangeJson = obj.getString("data");
					ArrayList<SendNotifyRange> ranges = gson.fromJson(rangeJson, new TypeToken<List<SendNotifyRange>>() {
					}.getType());
					LOG.debug("List<SendNotifyRange> : {}", ranges);

					if (ranges != null && ranges.size() > 0) {
						for (SendNotifyRange snr : ranges) {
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

	protected HCallback.HCacheCallback sendNotifyCallBack = new HCallback.HCacheCallback() {

		@Override
		public void onError(CBase c, String cache, Throwable err) throws Exception {
			Message msg = new Message();
			msg.what = MSG_LOAD_FAIL_NO_INTERNET;
			handler.sendMessage(msg);
		}

		@Override
		public void onSuccess(CBase c, HResp res, String data) throws Exception {
			Message msg = new Message();
			try {
				LOG.debug("sendHomework json : {}", data);
				JSONObject obj = new JSONObject(data);
				// The send counts as successful only when the code is 0 and "data" is exactly the
				// string "success"; anything else shows the failure toast.
				if (obj.getInt("code") == 0 && obj.getString("data").equals("success")) {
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
	 * Created on the main thread as an activity field, so handleMessage runs on the UI thread and
	 * can touch views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case MSG_LOAD_FAIL:
				Toast.makeText(getApplicationContext(), "请求失败！", Toast.LENGTH_SHORT).show();
				hideProgressDialog();
				break;
			case MSG_LOAD_SUCCESS:
				Toast.makeText(getApplicationContext(), "发送成功！", Toast.LENGTH_SHORT).show();
				// After a successful send, title and content are cleared but the chosen range is
				// kept for the next notification.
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
				// The picker is opened only after mSnrs has been filled by the callback.
				startSendNotifyRangeActivity();
				hideProgressDialog();
				break;
			case MSG_UPDATE_SEND_RANGE:
				// An empty or null range text brings back the tip. This is what makes
				// isContentValid reject the send when the picker returns with nothing selected.
				if (mSendRangeText != null && !mSendRangeText.equals("")) {
					mSendRangeTipTV.setVisibility(View.GONE);
					mSendRangeTV.setText(mSendRangeText);
				} else {
					mSendRangeTipTV.setVisibility(View.VISIBLE);
					mSendRangeTV.setText("");
				}
				break;
			default:break;
			}
		}
	};
	
	private View.OnClickListener mClickSendRangeBtn = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The list is fetched only while the cache is empty; later taps reuse mSnrs, including
			// its state from the last picker round.
			if(mSnrs==null||mSnrs.size()<=0){
				getSendNotifyRange();				
			}else{
				startSendNotifyRangeActivity();				
			}
		}
	};
	
	private void getSendNotifyRange(){
		// The dialog cannot be cancelled, so it stays until a handler branch or a catch block
		// dismisses it.
		createProgressDialog(" 加载中，请稍候... ");
		ThreadPoolUtils.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
				// The request carries only the current token.
				args.add(new BasicNameValuePair("token", Dysso.getToken()));

				H.doGet(PrtApp.RcpHost + "usr/org/get-org-list", args, getSendNotifyRangeCallBack);
				LOG.debug("sendHomework request range url : {}", PrtApp.RcpHost + "usr/org/get-org-list");
			}
		});
	}

	/**
	 * Call only after isContentValid and checkLogin both pass, because mSendRange must be non-null
	 * here.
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
				args.add(new BasicNameValuePair("roles", "student|parent"));
				args.add(new BasicNameValuePair("type", "101"));
				// For example, a selection with ids 3 and 7 is sent as "3|7".
				args.add(new BasicNameValuePair("gids", mSendRange));

				H.doPost(PrtApp.RcpHost + "usr/org/notify", args, sendNotifyCallBack);

				LOG.debug("sendHomework send url : {}", PrtApp.RcpHost + "usr/org/notify");
				// the token is the first argument and is kept out of the log
				LOG.debug("sendHomework send args : {}", args.subList(1, args.size()));
			}
		});
	}
	
	private View.OnClickListener mFinishListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener mClickObjectBtn = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Toggles a button between a selected blue style and an unselected gray style, using
			// the view's selected flag as the state.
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

	private void startSendNotifyRangeActivity() {
		Intent i = new Intent(this, SendNotifyRangeActivity.class);
		// Passes the whole cached list, so the picker can show prior selections; the picker's
		// result replaces the list.
		i.putExtra("snr", mSnrs);
		startActivityForResult(i, REQUEST_GET_SEND_RANGE);
	}

	/** 给输入框添加监听器 **/
	private void addEditTextChangedListener(final EditText et, final TextView tv) {
		TextWatcher watch = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The visibility checks make the label animate only when the field goes from empty
				// to non-empty or back, not on every keystroke.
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
		};
		et.addTextChangedListener(watch);
	}

	private Animation getShowTextViewAnimation() {
		AnimationSet set = new AnimationSet(false);
		// Slides the label up from one of its own heights below its place while it fades in; both
		// parts share the 300 ms duration.
		Animation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		set.addAnimation(translateAnimation);
		set.addAnimation(alphaAnimation);
		set.setDuration(300);
		return set;
	}

	/**
	 * Plain 300 ms fade-out, with no movement.
	 */
	private Animation getHideTextViewAnimation() {
		Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(300);
		return alphaAnimation;
	}
	
	private void setEditTextOnFocusChangeListener(final EditText et,final TextView tv,final View view){
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus turns the label blue, and the round ball bursts only if the field is still
				// empty. Losing focus restores gray and never replays the ball.
				if(hasFocus){
					tv.setTextColor(getResources().getColor(R.color.font_blue));
					if(et.getText().toString().length()<=0){
						view.setAnimation(getShowRoundBallAnimation(view));
						view.setVisibility(View.VISIBLE);						
					}
				}else{
					tv.setTextColor(getResources().getColor(R.color.font_gray));
				}
			}
		});
	}
	
	private Animation getShowRoundBallAnimation(final View view){
		AnimationSet set = new AnimationSet(false);
		// Grows the ball to three times its size around a point 30% across and halfway down it
		// over 200 ms. The fade starts 50 ms later, so the whole effect ends at 250 ms.
		Animation mScaleAnimation = new ScaleAnimation(1.0f, 3f, 1.0f, 3f, 
				ScaleAnimation.RELATIVE_TO_SELF, 0.3f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		mScaleAnimation.setDuration(200);
		Animation mAlphaAnimation = new AlphaAnimation(1.0f,0.0f);
		mAlphaAnimation.setDuration(200);
		mAlphaAnimation.setStartOffset(50);
		set.addAnimation(mScaleAnimation);
		set.addAnimation(mAlphaAnimation);
		set.setAnimationListener(new Animation.AnimationListener() {
				
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Hides the ball once the burst finishes, so it does not remain on screen after
				// the effect.
				view.setVisibility(View.GONE);
			}
		});
		return set;
	}
	
	private void createProgressDialog(String message) {
		// Replaces the stored reference on each call, so hideProgressDialog only dismisses the
		// most recent dialog.
		progressDialog = ProgressDialog.show(SendClassNotifyActivity.this, "", message, true, false, null);
	}

	private void hideProgressDialog() {
		// Safe to call when no dialog was ever created or when it is already dismissed.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Builds both range strings from the selection. For example, ranges (3, "A") and (7, "B") give
	 * mSendRange "3|7" and mSendRangeText "A,B". The loop adds a trailing separator to each string
	 * and the substring calls drop it. A null or empty selection resets both strings, which blocks
	 * sending.
	 */
	private void doWithSendRange(){
		if(mSelectRange!=null&&mSelectRange.size()>0){
			mSendRange = "";
			mSendRangeText = "";
			for(SendNotifyRange snr:mSelectRange){
				mSendRangeText += snr.getName()+",";
				mSendRange += snr.getId()+"|";
			}
			if(mSendRange.endsWith("|")){
				mSendRange = mSendRange.substring(0, mSendRange.length()-1);
			}
			mSendRangeText = mSendRangeText.substring(0,mSendRangeText.length()-1);
		}else{
			mSendRange = null;
			mSendRangeText = "";
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from a cancelled picker are ignored, so the previous list and range stay as they
		// were.
		if (requestCode == REQUEST_GET_SEND_RANGE && resultCode == RESULT_OK) {
			try {
				// Both extras are cast without checks. A cast or other failure in this block is
				// only logged, leaving the label unchanged.
				mSnrs = (ArrayList<SendNotifyRangeExpandable>) data.getSerializableExtra("snr");
				mSelectRange = (ArrayList<SendNotifyRange>) data.getSerializableExtra("snr_selected");
				doWithSendRange();
				// The label update goes through the handler like the other UI changes.
				// doWithSendRange must run first so the handler reads the new text.
				Message msg = new Message();
				msg.what = MSG_UPDATE_SEND_RANGE;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
