/*
 * Screen for composing a new discussion topic: the user types text, can pick gallery images into a
 * grid and toggle a class label, and tapping send posts the text. Send first refuses empty text,
 * then checkLogin gets a token from the current SSO session or through an SSO login, and only then
 * does initData run the request on a pool thread. The server reply reaches addCommentCallBack,
 * which turns the JSON code into a message for handler. On the main thread, handler clears
 * isLoading and shows a toast; on success it also broadcasts locally and closes the screen. The
 * picked images and the class flag stay on screen and are not part of the request.
 */
package com.dy.prta.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dy.prta.PrtApp;
import com.dy.prta.R;
import com.dy.prta.adapter.FriendAddTopicImagesAdapter;
import com.dy.prta.util.ThreadPoolUtils;
import com.dy.sso.bean.SSOHTTP;
import com.dy.sso.util.Dysso;
import com.dy.sso.view.SSOListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.cny.awf.net.http.CBase;
import org.cny.awf.net.http.H;
import org.cny.awf.net.http.HCallback;
import org.cny.awf.net.http.HResp;

/**
 * 话题页面，新建列表
 */
public class AddTopicActivity extends Activity {
	// 标题栏控件
	private TextView headerTabLeftTV;		// 取消
	private TextView headerTabRightTV;		// 发送
	// 工具栏控件
	private EditText contentET;				// 输入comment
	private ImageView addImagesIV;			// 添加图片
	private GridView addImagesGridView;		// 添加图片列表
	
	/**
	 * Content URIs from the picker, in pick order. The same list instance is given to the adapter,
	 * and refresh is called after each add.
	 */
	private List<Uri> addImages; 			// 添加comment图片存储
	private FriendAddTopicImagesAdapter friendAddCommentImagesAdapter; // 添加comment所需的imagesAdapter
	
	/**
	 * Read from Dysso after a valid session or a completed login, and sent as the token argument
	 * of the topic request.
	 */
	private String token;
	/**
	 * Flipped by each tap on classTV; here it only changes that label's icon and text colour.
	 */
	private boolean isSelectClass = false; //是否选择班级，true选择
	/**
	 * Used only in the background task's failure path; the callback builds its own local messages.
	 */
	private Message msg;
	//消息处理界面
    protected static final int MSG_LOAD_FAIL = 0;// 消息：加载失败
    protected static final int MSG_LOAD_SUCCESS = 1;// 消息：加载成功
    //是否正在加载数据
    private boolean isLoading = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_add_topic);
		headerTabLeftTV = (TextView)findViewById(R.id.friend_add_comment_cancel);
		headerTabRightTV = (TextView)findViewById(R.id.friend_add_comment_send);
		
		contentET = (EditText) findViewById(R.id.friend_add_comment_content_et);
		// classTV is declared further down but must be assigned here, before initSelectClass
		// attaches its listener.
		classTV = (TextView) findViewById(R.id.friend_add_comment_class_tv);
		addImagesIV = (ImageView) findViewById(R.id.friend_add_comment_tool_images);
		addImagesGridView = (GridView) findViewById(R.id.friend_add_comment_images_gridview);
		
		initTitleBar();
		
		/* 添加图片列表 */
		initAddImagesGridView();
		/* 班级和工具栏 */
		initSelectClass();
		initToolsBar();
	}

	private void initTitleBar() {
		headerTabLeftTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddTopicActivity.this.finish();
			}
		});
		headerTabRightTV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only exactly empty text is refused; text made only of spaces passes and is sent.
				if(contentET.getText().toString().equals("")){
					Toast.makeText(getApplication(), "发送内容不能为空！", Toast.LENGTH_SHORT).show();
					return;
				}
				checkLogin();
			}
		});
	}

	private void checkLogin() {
		Dysso sso = null;
		sso = Dysso.createInstance(AddTopicActivity.this);
		// With a valid session the request goes out at once. Otherwise login starts and the
		// request is sent only from onComplete, so a cancelled login sends nothing and only shows
		// a toast.
		if (sso.isSessionValid()) {
			token = Dysso.getToken();
			initData();
		} else {
			sso.login(AddTopicActivity.this, new SSOListener() {

				@Override
				public void onComplete(SSOHTTP data) {
					token = Dysso.getToken();
					initData();
				}

				@Override
				public void onCancel() {
					Toast.makeText(getApplication(), "请先登录", Toast.LENGTH_SHORT).show();
				}
			});
		}

	}

	// sned message
	private void initData() {

		ThreadPoolUtils.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// isLoading stops a second tap from sending the same topic while a request is
					// in flight. It is cleared only when handler processes a success or failure
					// message.
					if (!isLoading) {
						isLoading = true;
						List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
						// The text is read from the EditText at send time on the pool thread, so
						// it is whatever the field holds when the task runs.
						args.add(new BasicNameValuePair("msg"
								, contentET.getText().toString()));
						args.add(new BasicNameValuePair("token", token));
						// The message text and token go as request arguments next to the fixed
						// query parameters written in the path; the reply is delivered to
						// addCommentCallBack.
						H.doGet(PrtApp.DmsHost + "usr/addTopic?name=asd&tag=asd&type=DISCUSS&key=asd_123", args,
								addCommentCallBack);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// If building or issuing the request throws, a failure message is posted so
					// handler clears isLoading and shows the network-error toast.
					msg = new Message();
					msg.what = MSG_LOAD_FAIL;
					handler.sendMessage(msg);
				}
			}
		});
	}
	/**
	 * 初始化拍照图片列表
	 */
	private void initAddImagesGridView() {
		addImages = new ArrayList<Uri>();
		// The adapter gets the same list that onActivityResult appends to, so the grid follows the
		// picks.
		friendAddCommentImagesAdapter = new FriendAddTopicImagesAdapter(this, addImages);
		addImagesGridView.setAdapter(friendAddCommentImagesAdapter);
	}
	
	/**
	 * 初始化 工具栏
	 */
	private void initToolsBar() {
		addImagesIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// Request code 2 ties this picker to the matching branch in onActivityResult.
				startActivityForResult(intent, 2);
			}
		});
	}
	
	@Override   
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
        // Only results for request code 2 are handled here. Any other code goes straight to the
        // superclass call below.
        if (requestCode == 2) {   
        	System.out.println("receive!");
            if (data != null) {   
                Uri mImageCaptureUri = data.getData();   
                // A returned content URI is appended and the grid is redrawn from the shared list.
                // Each pick adds one entry, so picking the same image twice shows it twice.
                if (mImageCaptureUri != null) {   
                  try {   
                	  addImages.add(mImageCaptureUri);
                	  friendAddCommentImagesAdapter.refresh(addImages);
                  } catch (Exception e) {   
                	  e.printStackTrace();
                  }    
                } else {   
                	 Bundle extras = data.getExtras();   
    	             if (extras != null) {   
    	                Bitmap image = extras.getParcelable("data");   
    	             }   
               }   
            }   
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	
	private TextView classTV;
	
	/**
	 * 初始化班级选择
	 */
	private void initSelectClass() {
		classTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSelectClass) {
					isSelectClass = false;
					classTV.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_friend_add_comment_normal,0,0,0);
					classTV.setTextColor(getResources().getColor(R.color.font_gray));
				} else {
					isSelectClass = true;
					classTV.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_friend_add_comment_select,0,0,0);
					classTV.setTextColor(getResources().getColor(R.color.blue));
				}
			}
		});
	}
	
	/**
	 * The callback only posts messages, so the toasts, broadcast and finish() run in handler on
	 * the main thread where it was created.
	 */
	protected HCallback.HCacheCallback addCommentCallBack = new HCallback.HCacheCallback() {
		@Override
		public void onError(CBase c, String cache, Throwable err) throws Exception {
			Message msg = new Message();
			msg.what = MSG_LOAD_FAIL;
			handler.sendMessage(msg);
		}
		
		@Override
		public void onSuccess(CBase c, HResp res, String data) throws Exception {
			
			Gson gson = new Gson();
			// The body is parsed as a flat string-to-string map. Success needs a code entry equal
			// to the string "0": {"code":"0"} succeeds, while {"code":"1"} or a reply without code
			// counts as failure.
			Map<String, String> json = gson.fromJson(data,
					new TypeToken<HashMap<String, String>>() {}.getType());
			Log.i("mDebug", "json : " + json.toString());
			
			Message msg = new Message();
			if (json.get("code") != null && json.get("code").equals("0")) {
				msg.what = MSG_LOAD_SUCCESS;
			} else {
				msg.what = MSG_LOAD_FAIL;
			}
			handler.sendMessage(msg);
		}
	};

	/**
	 * 加载数据控制器Handler
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 加载失败
			case MSG_LOAD_FAIL:
				isLoading = false;
				Toast.makeText(getApplicationContext(), "请求失败，请检查网络！", Toast.LENGTH_SHORT).show();
				break;
			// 加载成功
			case MSG_LOAD_SUCCESS:
				isLoading = false;
				Toast.makeText(getApplicationContext(), "发送成功！", Toast.LENGTH_SHORT).show();
				// On success a local broadcast with this action goes to receivers inside the app
				// before the screen closes.
				Intent intent = new Intent("com.dy.prta.addComment");
				LocalBroadcastManager.getInstance(AddTopicActivity.this).sendBroadcast(intent);
				finish();
				break;
			}
		}
	};
}
