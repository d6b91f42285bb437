/*
 * Shows a feed of friend topics in a swipe-to-refresh list. It lets the signed-in user comment on
 * a topic or reply to a comment, delete topics and comments, and fetch a topic's remaining
 * comments. Every network call starts from a pool thread through H.doGet, and each callback only
 * turns the outcome into a message code for the handler, which then updates the topics list, the
 * adapter, the dialogs and the toasts. The adapter reports which topic and comment are selected
 * and calls back in through CircleFriendCallBack. Paging state and the busy flags are shared
 * between the scroll listener, the pool tasks and the handler.
 */
package com.dy.prta.view.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dy.prta.PrtApp;
import com.dy.prta.R;
import com.dy.prta.activity.AddTopicActivity;
import com.dy.prta.adapter.FriendTopicAdapter;
import com.dy.prta.pojo.FriendComment;
import com.dy.prta.pojo.FriendTopic;
import com.dy.prta.pojo.FriendTopicList;
import com.dy.prta.util.ThreadPoolUtils;
import com.dy.imsa.view.CustomDialog;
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
import org.cny.awf.net.http.HCallback.HCacheCallback;
import org.cny.awf.net.http.HResp;
import org.cny.awf.net.http.cres.CRes;
import org.cny.awf.net.http.cres.CRes.HResCallback;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps its inflated view in a field, so the widgets and the loaded topics survive later
 * onCreateView calls for as long as the fragment instance lives.
 */
public class CircleFriendFragment extends Fragment {

	private static final Logger L = LoggerFactory.getLogger(CircleFriendFragment.class);
	
	/** 主视图 */
	private View mainView;

	/** 顶部左侧tab图标 */
	private ImageView headerTabLeftIV;
	/** 顶部右侧tab图标 */
	private ImageView headerTabRightIV;
	/** 顶部左侧tab文字 */
	private TextView headerTabLeftTV;
	/** 顶部右侧tab文字 */
	private TextView headerTabRightTV;
	/** 动态发帖相机 */
	private ImageView headerTabCamera;
	/** 当前选中的是否为左侧tab */
	private boolean isSelectLeft = true;
	
	/** ListView下滑刷新 */
	private SwipeRefreshLayout mSwipeLayout;
	
	/** 头部视图 */
	private View mHeaderView;
	/** 朋友圈消息ListView */
	private ListView topicListView;
	/** 朋友圈消息Adapter */
	private FriendTopicAdapter friendTopicAdapter;
	
	/** 自己头像 */
	private org.cny.awf.view.ImageView myselfIV;
	/** 添加评论布局 */
	private LinearLayout mAddCommentLayout;
	/** 添加评论EditText */
	private EditText mAddCommentEditText;
	/** 添加评论发送按钮 */
	private Button mAddCommentSendBtn;
	
	/** 自己头像的圆角半径 */
	private int radius;

	/** Handler消息类型 */
	protected static final int MSG_LOAD_FAIL = 0;
	/**
	 * Each request kind has a success and a fail code. Every fail case shows the same network
	 * toast, and all of them except the more-comments pair also clear a busy flag and close the
	 * progress dialog.
	 */
	protected static final int MSG_LOAD_SUCCESS = 1;
	protected static final int MSG_ADD_COMMENT_SUCCESS = 2;
	protected static final int MSG_ADD_COMMENT_FAIL = 3;
	protected static final int MSG_DELETE_TOPIC_SUCCESS = 4;
	protected static final int MSG_DELETE_TOPIC_FAIL = 5;
	protected static final int MSG_DELETE_COMMENT_SUCCESS = 6;
	protected static final int MSG_DELETE_COMMENT_FAIL = 7;
	protected static final int MSG_LOAD_MORE_COMMENT_SUCCESS = 8;
	protected static final int MSG_LOAD_MORE_COMMENT_FAIL = 9;
	/**
	 * Scratch reference for the message a callback is about to send; every send first assigns a
	 * newly built Message to it.
	 */
	private Message msg;
	/**
	 * Holds only the most recently shown dialog, which is the one hideProgressDialog dismisses.
	 */
	private ProgressDialog progressDialog;
	
	/** 朋友主题发出的评论对应的pid **/
	private String mReplyPid;
	
	/**
	 * Backing list for the feed. Each page load appends to it, a refresh or the broadcast receiver
	 * replaces it with a new list, and after each change it is passed to the adapter through
	 * refresh.
	 */
	private List<FriendTopic> topics = new ArrayList<>();

	/**当前页数**/
	private int pageNo = 0;
	/**总页数**/
	private int pageSize;
	/**防止Listview还没更新完的情况下又加载下一页**/
	private boolean isLoadingTopics = false;
	/**添加评论防止多次发送标志位**/
	private boolean isLoadingAddComment = false;
	/**删除主题防止多次发送标志位**/
	private boolean isLoadingDeleteTopic = false;
	/**删除评论防止多次发送标志位**/
	private boolean isLoadingDeleteComment = false;

	/** 删除朋友圈主题对话框 */
	private CustomDialog mDeleteTopicDialog;
	/** 删除朋友圈评论对话框 */
	private CustomDialog mDeleteCommentDialog;
	
	/**
	 * Inflates and wires everything only on the first call. initView must run first because the
	 * other init steps use the widgets it finds. The cancelable progress dialog is shown before
	 * initData starts the first page load, so the outcome of that load can dismiss it.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if(mainView == null){
			mainView = inflater.inflate(R.layout.friend_page, container, false);
			mHeaderView = inflater.inflate(R.layout.friend_portrait_bar, null);
			initView();
			createProgressDialogCanCancel(" 加载中，请稍候... ");
			initTitleBar();
			initTopicListView();
			initData();
		}else{
			// On later calls the cached view is detached from its old parent first, because a View
			// that still has a parent cannot be added to another container.
			ViewGroup parent = (ViewGroup) mainView.getParent();
			if(parent != null){
				parent.removeView(mainView);
			}
		}
		return mainView;
	}
	
	/**
	 * 初始化视图
	 */
	private void initView() {
		headerTabLeftIV = (ImageView) mainView.findViewById(R.id.ic_friend_header_tab_left_iv);
		headerTabRightIV = (ImageView) mainView.findViewById(R.id.ic_friend_header_tab_right_iv);
		headerTabLeftTV = (TextView) mainView.findViewById(R.id.ic_friend_header_tab_left_tv);
		headerTabRightTV = (TextView) mainView.findViewById(R.id.ic_friend_header_tab_right_tv);
		headerTabCamera = (ImageView) mainView.findViewById(R.id.ic_friend_header_tab_camera);
		
		mSwipeLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.friend_news_swipe_layout);
		topicListView = (ListView) mainView.findViewById(R.id.friend_news_listview);
		topicListView.addHeaderView(mHeaderView);
		myselfIV = (org.cny.awf.view.ImageView) mainView.findViewById(R.id.ic_friend_portrait_myself);
		mAddCommentLayout = (LinearLayout) mainView.findViewById(R.id.friend_add_comment_layout);
		mAddCommentEditText= (EditText) mainView.findViewById(R.id.friend_add_comment_et);
		mAddCommentSendBtn = (Button) mainView.findViewById(R.id.friend_add_comment_send_btn);
		
		// The full portrait width dimension is passed as the round-corner radius.
		radius = getResources().getDimensionPixelSize(R.dimen.ic_friend_portrait_myself_width);
		myselfIV.setRoundCorner(radius);

		mSwipeLayout.setColorSchemeResources(
		    android.R.color.holo_blue_bright,
		    android.R.color.holo_green_light,
		    android.R.color.holo_orange_light,
		    android.R.color.holo_red_light);
		
		// Pull-to-refresh restarts paging. pageNo goes to 0 so that initData's pre-increment asks
		// for page 1, and a fresh topics list drops the old pages. The adapter keeps showing the
		// old list until the load succeeds and the handler passes it the new one.
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		    @Override
		    public void onRefresh() {
		        // 下拉刷新初始化数据
		    	pageNo = 0;
		    	topics = new ArrayList<>();
		    	initData();
		    }
		});

		// The watcher keeps the send button disabled while the comment box is empty.
		mAddCommentEditText.addTextChangedListener(mAddCommentEditTextWatcher);
		mAddCommentSendBtn.setOnClickListener(mAddCommentSendBtnClickListener);
		
		// Both confirm dialogs are built once here and only shown later through
		// CircleFriendCallBack; their positive buttons start the actual delete requests.
		mDeleteTopicDialog = new CustomDialog(getActivity());
		mDeleteTopicDialog.setTitle("提示");
		mDeleteTopicDialog.setText("确定删除吗?");
		mDeleteTopicDialog.setPositiveButton("确定", mDeleteTopicBtnClickListener);
		
		mDeleteCommentDialog = new CustomDialog(getActivity());
		mDeleteCommentDialog.setTitle("提示");
		mDeleteCommentDialog.setText("确定删除吗?");
		mDeleteCommentDialog.setPositiveButton("确定", mDeleteCommentBtnClickListener);
	}
	
	/** 添加评论发送按钮的监听器 */
	private View.OnClickListener mAddCommentSendBtnClickListener = new View.OnClickListener() {
		
		// Needs a valid session first; otherwise checkLogin starts the login flow, returns false
		// and nothing is sent. The progress dialog appears before the pool task runs, and the
		// request is built on the pool thread from the adapter's currently selected topic and
		// comment.
		@Override
		public void onClick(View v) {
			if(checkLogin()){
				createProgressDialog(" 发送中，请稍候... ");
				ThreadPoolUtils.getInstance().execute(new Runnable() {

				@Override
				public void run() {
					try {
						// The busy flag stops a second send while the first is still pending; only
						// the handler's add-comment success or fail case clears it.
						if(!isLoadingAddComment){
								isLoadingAddComment = true;
								final List<BasicNameValuePair> args = new ArrayList<>();
								args.add(new BasicNameValuePair("token", Dysso.getToken()));
								args.add(new BasicNameValuePair("msg", mAddCommentEditText.getText().toString()));
								args.add(new BasicNameValuePair("topicId", "" + friendTopicAdapter.getmSelectTopicNow().getTid()));
								// pid is always sent as "0". A reply to a comment is marked
								// instead by the attrs JSON naming the receiving user, which is
								// added only when mReplyPid is not "0".
								args.add(new BasicNameValuePair("pid", "0"));
								if(!mReplyPid.equals("0")){
									Map<String, String> map = new HashMap<>();
									map.put("receiverUid", "" + friendTopicAdapter.getmSelectCommentNow().getUid());
									map.put("receiverName", friendTopicAdapter.getmSelectCommentNow().getuName());
									JSONObject jo = new JSONObject(map); 
									args.add(new BasicNameValuePair("attrs", jo.toString()));
								}
								
								// The response goes to loadAddComment, which turns the server's
								// code field into a handler message.
								H.doGet(PrtApp.DmsHost + "usr/addComment?type=DISCUSS", args, loadAddComment);
							}
						} catch (Exception e) {
							// Any exception while building or starting the request is reported as
							// a failed add, so the handler still clears the flag and closes the
							// dialog.
							e.printStackTrace();
							msg = new Message();
							msg.what = MSG_ADD_COMMENT_FAIL;
							handler.sendMessage(msg);
					}
				}
				});
			}
		}
	};
	
	/** 删除评论对话框确定按钮 */
	private View.OnClickListener mDeleteCommentBtnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(android.view.View v) {
			// The confirm dialog is dismissed before the login check. After that it follows the
			// same progress-dialog and busy-flag pattern as sending a comment.
			mDeleteCommentDialog.dismiss();
			if(checkLogin()){
				createProgressDialog(" 删除中，请稍候... ");
				ThreadPoolUtils.getInstance().execute(new Runnable() {
	
				@Override
				public void run() {
					try {
						if(!isLoadingDeleteComment){
								isLoadingDeleteComment = true;
								final List<BasicNameValuePair> args = new ArrayList<>();
								args.add(new BasicNameValuePair("token", Dysso.getToken()));
								// The comment to delete is identified by the tid of the adapter's
								// selected comment.
								args.add(new BasicNameValuePair("tid", "" + friendTopicAdapter.getmSelectCommentNow().getTid()));
								
								H.doGet(PrtApp.DmsHost + "usr/deleteComment?", args, loadDeleteComment);
							}
						} catch (Exception e) {
							e.printStackTrace();
							msg = new Message();
							msg.what = MSG_DELETE_COMMENT_FAIL;
							handler.sendMessage(msg);
					}
				}
				});
			}
		}
	};
	
	/** 删除朋友圈主题确定按钮 */
	private View.OnClickListener mDeleteTopicBtnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(android.view.View v) {
			// Same flow as deleting a comment, but keyed on the selected topic's tid and guarded
			// by isLoadingDeleteTopic.
			mDeleteTopicDialog.dismiss();
			if(checkLogin()){
				createProgressDialog(" 删除中，请稍候... ");
				ThreadPoolUtils.getInstance().execute(new Runnable() {
	
				@Override
				public void run() {
					try {
						if(!isLoadingDeleteTopic){
								isLoadingDeleteTopic = true;
								final List<BasicNameValuePair> args = new ArrayList<>();
								args.add(new BasicNameValuePair("token", Dysso.getToken()));
								args.add(new BasicNameValuePair("tid", "" + friendTopicAdapter.getmSelectTopicNow().getTid()));
								
								H.doGet(PrtApp.DmsHost + "usr/deleteTopic?", args, loadDeleteTopic);
							}
						} catch (Exception e) {
							e.printStackTrace();
							msg = new Message();
							msg.what = MSG_DELETE_TOPIC_FAIL;
							handler.sendMessage(msg);
					}
				}
				});
			}
		}
	};
	
	/**
	 * Counts the request as successful only when the JSON body's code field, read as text, equals
	 * "0". Any other code, a body that is not JSON or has no code, or a transport error becomes
	 * MSG_ADD_COMMENT_FAIL.
	 */
	private HCacheCallback loadAddComment = new HCacheCallback() {
		
		@Override
		public void onSuccess(CBase c, HResp res, String data) throws Exception {
			try {
				JSONObject resultObj = new JSONObject(data);
				String code = resultObj.get("code").toString();
				L.debug("loadAddComment code : {}", code);
				if(!code.equals("0")){
					msg = new Message();
					msg.what = MSG_ADD_COMMENT_FAIL;
					handler.sendMessage(msg);
				}else{
					msg = new Message();
					msg.what = MSG_ADD_COMMENT_SUCCESS;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = new Message();
				msg.what = MSG_ADD_COMMENT_FAIL;
				handler.sendMessage(msg);
			}
		}
		
		@Override
		public void onError(CBase c, String cache, Throwable err) throws Exception {
			// The cached body is ignored; a transport error is always reported as a failure.
			msg = new Message();
			msg.what = MSG_ADD_COMMENT_FAIL;
			handler.sendMessage(msg);
		}
	};
	
	/**
	 * Applies the same code-field check as loadAddComment, mapped to the delete-comment message
	 * pair.
	 */
	private HCacheCallback loadDeleteComment = new HCacheCallback() {
		
		@Override
		public void onSuccess(CBase c, HResp res, String data) throws Exception {
			try {
				JSONObject resultObj = new JSONObject(data);
				String code = resultObj.get("code").toString();
				L.debug("loadDeleteComment code : {}", code);
				if(!code.equals("0")){
					msg = new Message();
					msg.what = MSG_DELETE_COMMENT_FAIL;
					handler.sendMessage(msg);
				}else{
					msg = new Message();
					msg.what = MSG_DELETE_COMMENT_SUCCESS;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = new Message();
				msg.what = MSG_DELETE_COMMENT_FAIL;
				handler.sendMessage(msg);
			}
		}
		
		@Override
		public void onError(CBase c, String cache, Throwable err) throws Exception {
			msg = new Message();
			msg.what = MSG_DELETE_COMMENT_FAIL;
			handler.sendMessage(msg);
		}
	};
	
	/**
	 * Applies the same code-field check, mapped to the delete-topic message pair.
	 */
	private HCacheCallback loadDeleteTopic = new HCacheCallback() {
		
		@Override
		public void onSuccess(CBase c, HResp res, String data) throws Exception {
			try {
				JSONObject resultObj = new JSONObject(data);
				String code = resultObj.get("code").toString();
				L.debug("loadDeleteTopic code : {}", code);
				if(!code.equals("0")){
					msg = new Message();
					msg.what = MSG_DELETE_TOPIC_FAIL;
					handler.sendMessage(msg);
				}else{
					msg = new Message();
					msg.what = MSG_DELETE_TOPIC_SUCCESS;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = new Message();
				msg.what = MSG_DELETE_TOPIC_FAIL;
				handler.sendMessage(msg);
			}
		}
		
		@Override
		public void onError(CBase c, String cache, Throwable err) throws Exception {
			msg = new Message();
			msg.what = MSG_DELETE_TOPIC_FAIL;
			handler.sendMessage(msg);
		}
	};
	
	/**  评论编辑框的监听器 */
	private TextWatcher mAddCommentEditTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Reads the field itself rather than s. An empty box, including the one cleared by the
			// add-comment success case, disables the button and greys it out.
			if(mAddCommentEditText.getText().length() > 0){
				mAddCommentSendBtn.setEnabled(true);
				mAddCommentSendBtn.setBackgroundResource(R.drawable.btn_bg_blue);
				mAddCommentSendBtn.setTextColor(getResources().getColor(R.color.white));
			}else{
				mAddCommentSendBtn.setEnabled(false);
				mAddCommentSendBtn.setBackgroundResource(R.drawable.btn_bg_white);
				mAddCommentSendBtn.setTextColor(getResources().getColor(R.color.font_gray));
			}
		}
	};
	
	/**
	 * 初始化数据
	 */
	private void initData() {
		// Runs on a pool thread. The scroll listener may call this on every scroll event near the
		// end of the list, so isLoadingTopics returns early while a page request is pending; only
		// the handler's load cases and onPause clear the flag.
		ThreadPoolUtils.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				try {
					if(!isLoadingTopics){
							isLoadingTopics = true;
							final List<BasicNameValuePair> args = new ArrayList<>();
							// pageNo is pre-incremented: from 0 after a refresh the request asks
							// for page 1, and a successful response then overwrites pageNo with
							// the page number the server reports.
							args.add(new BasicNameValuePair("pageNo", "" + (++pageNo)));
							Log.i("mDebug", "加载page : " + pageNo);
							// Page size and comments per topic are fixed in the URL; only pageNo
							// varies between calls.
							H.doGet(PrtApp.DmsHost + "listTopic?topic=DISCUSS&type=LIST&commenets=5&pageSize=10", args, loadFriendTopics);
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg = new Message();
						msg.what = MSG_LOAD_FAIL;
						handler.sendMessage(msg);
				}
			}
		});
	}
	
	/**
	 * 加载更多评论
	 */
	private void requestLoadMoreComments(final FriendTopic fc) {
		// Fetches a topic's comments as a single page whose size is floorsCount minus one. For
		// example, a topic reporting 8 floors requests page 1 with 7 comments in ascending order.
		// The callback gets the topic so it can replace that topic's comments.
		ThreadPoolUtils.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				try {
							final List<BasicNameValuePair> args = new ArrayList<>();
							args.add(new BasicNameValuePair("pageNo", "1"));
							args.add(new BasicNameValuePair("pageSize", "" + (fc.getFloorsCount() - 1)));
							args.add(new BasicNameValuePair("topicId", "" + fc.getTid()));
							Log.i("mDebug", "加载page : " + pageNo);
							H.doGet(PrtApp.DmsHost + "listComment?topic=DISCUSS&type=LIST&order=ASC&commentType=COMMENT", args, new LoadMoreCommentCallback(fc));
					} catch (Exception e) {
						e.printStackTrace();
						msg = new Message();
						msg.what = MSG_LOAD_MORE_COMMENT_FAIL;
						handler.sendMessage(msg);
				}
			}
		});
	}
	
	/**
	 * HResCallback parses the response into CRes<FriendTopicList>. On code 0 the page's topics are
	 * appended on the callback's thread and the server's page numbers are stored, and the handler
	 * then refreshes the adapter. A non-zero code or an error sends MSG_LOAD_FAIL.
	 */
	protected HCacheCallback loadFriendTopics = new HResCallback<FriendTopicList>(FriendTopicList.class) {

		@Override
		public void onError(CBase c, CRes<FriendTopicList> cache, Throwable err) throws Exception {
			msg = new Message();
			msg.what = MSG_LOAD_FAIL;
			handler.sendMessage(msg);
		}

		@Override
		public void onSuccess(CBase c, HResp res, CRes<FriendTopicList> data) throws Exception {
			L.debug("topics json : {}", data.data.toString());
			//-----------添加数据区域------------
			msg = new Message();
			if(data.code == 0){
				//设置分页
				pageSize = data.data.getPageSize();
				pageNo = data.data.getPageNo();
				topics.addAll(data.data.getList());
				msg.what = MSG_LOAD_SUCCESS;
			}else{
				msg.what = MSG_LOAD_FAIL;
			}
			handler.sendMessage(msg);
		}
	};
	
	/** 加载更多评论的回调 */
	private class LoadMoreCommentCallback extends HCacheCallback{
		
		private FriendTopic fc;

		public LoadMoreCommentCallback(FriendTopic fc) {
			this.fc = fc;
		}

		@Override
		public void onError(CBase c, String cache, Throwable err) throws Exception {
			fc.setLoadingComment(false);
			msg = new Message();
			msg.what = MSG_LOAD_MORE_COMMENT_FAIL;
			handler.sendMessage(msg);
		}

		@Override
		public void onSuccess(CBase c, HResp res, String data) throws Exception {
			fc.setLoadingComment(false);
			try {
				JSONObject resultObj = new JSONObject(data);
				String code = resultObj.get("code").toString();
				L.debug("loadMoreComment code : {}", code);
				if(!code.equals("0")){
					msg = new Message();
					msg.what = MSG_LOAD_MORE_COMMENT_FAIL;
					handler.sendMessage(msg);
				}else{
					// The comment array sits at data.list in the response. The TypeToken lets Gson
					// build FriendComment objects instead of generic maps.
					String list = new JSONObject(resultObj.get("data").toString()).get("list").toString();
					Gson gson = new Gson();
					List<FriendComment> fcs = gson.fromJson(list, new TypeToken<ArrayList<FriendComment>>(){}.getType());
					L.debug("loadMoreComment fcs : {}", fcs);
					// The fetched list replaces the topic's comments rather than being added to
					// them.
					fc.setComments(fcs);
					msg = new Message();
					msg.what = MSG_LOAD_MORE_COMMENT_SUCCESS;
					msg.obj = fc;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = new Message();
				msg.what = MSG_LOAD_MORE_COMMENT_FAIL;
				handler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * 主线程Handler，处理各请求的结果
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Turns every network outcome into widget, dialog and toast changes on the looper of the
		// thread that constructed the fragment. Each case clears its request's busy flag so the
		// next request of that kind can start.
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case MSG_LOAD_FAIL:
					isLoadingTopics = false;
					mSwipeLayout.setRefreshing(false);
					Toast.makeText(getActivity(), "请求失败，请检查网络！", Toast.LENGTH_SHORT).show();
					hideProgressDialog();
					break;

				case MSG_LOAD_SUCCESS:
					isLoadingTopics = false;
					// Hands the current topics list to the adapter; after a refresh this is the
					// new list built since the reset.
					friendTopicAdapter.refresh(topics);
					mSwipeLayout.setRefreshing(false);
					hideProgressDialog();
					break;
					
				case MSG_ADD_COMMENT_SUCCESS:
					isLoadingAddComment = false;
					hideProgressDialog();
					// Builds the new comment locally instead of reloading. The author comes from
					// the session user, the text is read from the box before it is cleared below,
					// and the receiver name is the selected topic's name. A reply to a comment
					// also gets the same receiver attrs that were sent.
					FriendComment fc = new FriendComment();
					fc.setuName(Dysso.getUsrDataObj().getUsr());
					fc.setMsg(mAddCommentEditText.getText().toString());
					fc.setRecieverName(topics.get(friendTopicAdapter.getmSelectTopicNowIndex()).getName());
					if(!mReplyPid.equals("0")){
						Map<String, String> map = new HashMap<>();
						map.put("receiverUid", "" + friendTopicAdapter.getmSelectCommentNow().getUid());
						map.put("receiverName", friendTopicAdapter.getmSelectCommentNow().getuName());
						fc.setAttrs(map);
					}
					// The topic's comments are copied into a new list, the new comment is
					// appended, and the list is set back on the topic before the adapter
					// refreshes.
					List<FriendComment> fcs = new ArrayList<>();
					fcs.addAll(topics.get(friendTopicAdapter.getmSelectTopicNowIndex()).getComments());
					fcs.add(fc);
					topics.get(friendTopicAdapter.getmSelectTopicNowIndex()).setComments(fcs);
					friendTopicAdapter.refresh(topics);
					// Clearing the box triggers the watcher, which disables the send button again.
					mAddCommentEditText.setText("");
					hideAddCommentLayout();
					Toast.makeText(getActivity(), "发送成功！", Toast.LENGTH_SHORT).show();
					break;
					
				case MSG_ADD_COMMENT_FAIL:
					isLoadingAddComment = false;
					Toast.makeText(getActivity(), "请求失败，请检查网络！", Toast.LENGTH_SHORT).show();
					hideProgressDialog();
					break;
					
				case MSG_DELETE_TOPIC_SUCCESS:
					isLoadingDeleteTopic = false;
					// Removes by the adapter's selected index, so the selection must still point
					// at the deleted topic when this message arrives.
					topics.remove(friendTopicAdapter.getmSelectTopicNowIndex());
					friendTopicAdapter.refresh(topics);
					Toast.makeText(getActivity(), "删除成功！", Toast.LENGTH_SHORT).show();
					hideProgressDialog();
					break;
					
				case MSG_DELETE_TOPIC_FAIL:
					isLoadingDeleteTopic = false;
					Toast.makeText(getActivity(), "请求失败，请检查网络！", Toast.LENGTH_SHORT).show();
					hideProgressDialog();
					break;
					
				case MSG_DELETE_COMMENT_SUCCESS:
					isLoadingDeleteComment = false;
					// The comment is removed in place from the selected topic's own list, at the
					// adapter's selected comment index.
					topics.get(friendTopicAdapter.getmSelectTopicNowIndex()).getComments().remove(friendTopicAdapter.getmSelectCommentNowIndex());
					friendTopicAdapter.refresh(topics);
					Toast.makeText(getActivity(), "删除成功！", Toast.LENGTH_SHORT).show();
					hideProgressDialog();
					break;
					
				case MSG_DELETE_COMMENT_FAIL:
					isLoadingDeleteComment = false;
					Toast.makeText(getActivity(), "请求失败，请检查网络！", Toast.LENGTH_SHORT).show();
					hideProgressDialog();
					break;
					
				case MSG_LOAD_MORE_COMMENT_SUCCESS:
					// The callback already replaced the topic's comments, so a redraw is all that
					// is left.
					friendTopicAdapter.notifyDataSetChanged();
					break;
					
				case MSG_LOAD_MORE_COMMENT_FAIL:
					Toast.makeText(getActivity(), "请求失败，请检查网络！", Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
			}
		};
	};
	
	/**
	 * 初始化朋友圈信息listview
	 */
	private void initTopicListView() {
		topics = new ArrayList<>();
		
		// The adapter receives this list, the list view and a CircleFriendCallBack, through which
		// it opens the comment bar, the delete dialogs and comment loading.
		friendTopicAdapter = new FriendTopicAdapter(getActivity(), topics, topicListView, new CircleFriendCallBack());
		topicListView.setAdapter(friendTopicAdapter);

		String link = "http://www.qqzhi.com/uploadpic/2014-05-06/130044907.jpg";
		myselfIV.setUrl(link);
		
		topicListView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
		
				if(scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
					//翻页的过程中去掉回复submit layout
					friendTopicAdapter.hideCommentLayout();
					//翻页的过程中去掉评论submit layout
					hideAddCommentLayout();
				}
			}
			
			// Called on every scroll event, and totalItemCount includes the header row. Example:
			// with 12 items, first visible 9, pageNo 1 and pageSize 3, 12 - 9 = 3 is below 4 and 1
			// is below 3, so initData runs. Repeat calls while that page is pending return early
			// through isLoadingTopics.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			   
			   //剩余不足4项且还有下一页时触发加载
			   if((totalItemCount - firstVisibleItem < 4) && (pageNo < pageSize)){
				   //加载下一页数据
				   initData();
			   }
			}
		});
	}

	
	/**
	 * 初始化标题栏
	 */
	private void initTitleBar() {
		// The two tabs only swap their colors and icons and flip isSelectLeft; no other code reads
		// that flag.
		headerTabLeftTV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isSelectLeft){//防止重复点击产生重复效果
					isSelectLeft = true;
					//当选中左侧tab带来的影响
					headerTabLeftTV.setTextColor(getResources().getColor(R.color.blue));
					headerTabLeftIV.setImageResource(R.drawable.ic_friend_header_tab_left_select);
					headerTabRightTV.setTextColor(getResources().getColor(R.color.white));
					headerTabRightIV.setImageResource(R.drawable.ic_friend_header_tab_right_normal);
				}
			}
		});
		headerTabRightTV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isSelectLeft){//防止重复点击产生重复效果
					isSelectLeft = false;
					//当选中右侧tab带来的影响
					headerTabLeftTV.setTextColor(getResources().getColor(R.color.white));
					headerTabLeftIV.setImageResource(R.drawable.ic_friend_header_tab_left_normal);
					headerTabRightTV.setTextColor(getResources().getColor(R.color.blue));
					headerTabRightIV.setImageResource(R.drawable.ic_friend_header_tab_right_select);
				}
			}
		});
		headerTabCamera.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// No result is awaited. The feed reloads only through refresh or the add-comment
				// broadcast.
				Intent intent = new Intent(getActivity(), AddTopicActivity.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Inner class handed to the adapter so that list rows can reach this fragment's dialogs,
	 * comment bar and comment loading.
	 */
	public class CircleFriendCallBack {
		
		/**回复主题**/
		public static final int REPLY_TOPIC = 1;
		/**回复评论**/
		public static final int REPLY_COMMENT = 2;
		
		/**
		 * 显示添加评论布局
		 * 
		 * @param type 1、直接回复朋友主题 2、回复朋友评论
		 */
		public void showAddCommentLayout(int type){
			// Sets the reply target before the bar opens. "0" means a reply to the topic itself;
			// otherwise it is the selected comment's tid, which the send listener and the success
			// case check before adding receiver attrs. Any other type leaves the previous
			// mReplyPid in place.
			if(type == REPLY_TOPIC){//对帖子回复
				mReplyPid = "0";
			}else if(type == REPLY_COMMENT){//对楼层回复
				mReplyPid = friendTopicAdapter.getmSelectCommentNow().getTid();
			}
			CircleFriendFragment.this.showAddCommentLayout();
		}
		
		/**
		 * 删除朋友圈主题
		 */
		public void deleteTopic() {
			// Only shows the confirmation; the delete request starts from the dialog's positive
			// button.
			mDeleteTopicDialog.show();
		}
		
		/**
		 * 删除回复
		 */
		public void deleteComment() {
			mDeleteCommentDialog.show();
		}
		
		/**
		 * 加载更多评论
		 */
		public void requestLoadMoreComments(FriendTopic fc) {
			CircleFriendFragment.this.requestLoadMoreComments(fc);
		}
	}
	
	// 接收到添加评论的广播之后从第一页重新加载数据
	class hasAddCommentReceiver extends BroadcastReceiver {
		// 接收消息
		@Override
		public void onReceive(Context context, Intent intent) {
			L.debug("hasAddCommentReceiver onReceive() invoke!");
			// Same reset as pull-to-refresh: page 0, a new topics list, then a load of page 1.
			pageNo = 0;
	    	topics = new ArrayList<>();
	    	initData();
		}
	}
	
	// 添加评论广播接收器
	private hasAddCommentReceiver hasAddCommentReceiver = new hasAddCommentReceiver();

	@Override
	public void onResume() {
		super.onResume();
		
		try {
			// The receiver is registered here and removed in onDestroy; exceptions from either
			// call are only printed.
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(hasAddCommentReceiver, new IntentFilter("com.dy.prta.addComment"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(hasAddCommentReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Clearing the flag and the spinner on pause means a load still pending at this point
		// cannot leave paging blocked or the spinner showing.
		isLoadingTopics = false;
		mSwipeLayout.setRefreshing(false);
		L.debug("onPause() invoke!");
	}
	
	/**
	 * 创建圆形对话框
	 * 
	 * @param message
	 *            提示信息
	 */
	private void createProgressDialog(String message) {
		// Not cancelable, so it stays up until a handler case calls hideProgressDialog.
		progressDialog = ProgressDialog.show(getActivity(), "", message, true, false, null);
	}
	
	/**
	 * 创建圆形对话框
	 * 
	 * @param message
	 *            提示信息
	 */
	private void createProgressDialogCanCancel(String message) {
		// Cancelable variant used for the first load. The back key can dismiss it, but the request
		// keeps running.
		progressDialog = ProgressDialog.show(getActivity(), "", message, true, true, new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * 隐藏圆形对话框
	 */
	private void hideProgressDialog(){
		// The null check covers a message that arrives before any dialog has been shown.
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
	
	/**
	 * 验证是否登录
	 * 
	 * @return 是否已登录
	 */
	private boolean checkLogin() {
		// Returns true only for a valid session. Otherwise it starts the login flow and returns
		// false at once, and because onComplete does nothing, the caller's action does not resume
		// after login. Cancelling the login shows a toast.
		boolean result = false;
		Dysso sso = Dysso.createInstance(getActivity().getApplicationContext());
		if (!sso.isSessionValid()) {
			L.debug("session invalid!");
			sso.login(getActivity(), new SSOListener(){
				
				@Override
				public void onComplete(SSOHTTP data) {
				}
				
				@Override
				public void onCancel() {
					Toast.makeText(CircleFriendFragment.this.getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
				}
			});
			
			result = false;
		} else {
			L.debug("session valid!");
			result = true;
		}
		
		return result;
		
	}

	/**
	 * 显示添加评论布局
	 */
	private void showAddCommentLayout(){
		mAddCommentLayout.setVisibility(View.VISIBLE);
		// The box is made focusable and focused before the keyboard is requested, so the keyboard
		// attaches to it.
		mAddCommentEditText.setFocusable(true);
		mAddCommentEditText.requestFocus();
		showKeyboard();
	}
	
	/**
	 * 隐藏添加评论布局
	 */
	private void hideAddCommentLayout(){
		mAddCommentLayout.setVisibility(View.GONE);
		hideKeyboard();
	}

	/** 
	 * 显示键盘
	 */
	private void showKeyboard(){
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which
		// hideAddCommentLayout does.
		imm.showSoftInput(mAddCommentEditText, InputMethodManager.SHOW_FORCED);
	}
	
	/** 
	 * 隐藏键盘
	 */
	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mAddCommentEditText.getWindowToken(), 0);
	}
}
