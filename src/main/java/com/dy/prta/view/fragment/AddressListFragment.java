/*
 * Shows the signed-in user's contacts as a pull-to-refresh expandable list and opens a chat when a
 * contact is tapped. Each load, whether at first view creation or on pull, runs checkLogin, which
 * gets a session token (prompting an SSO login if needed) and then calls initGroup. initGroup
 * shows a progress dialog and fetches the contacts on a pool thread. The HTTP callback parses the
 * JSON into the shared address field and posts a message code to the handler, which updates the
 * adapter or the empty view and dismisses the dialog. Tapping a child starts a chat through a
 * starter subclass that dismisses the dialog and handles the result code, including a re-login on
 * 301.
 */
package com.dy.prta.view.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dy.imsa.msl.IM;
import com.dy.imsa.msl.MslChatAtyStarter;
import com.dy.prta.PrtApp;
import com.dy.prta.R;
import com.dy.prta.activity.CheckLogActivity;
import com.dy.prta.adapter.AddressListAdapter;
import com.dy.prta.pojo.Address;
import com.dy.prta.pojo.AddressList;
import com.dy.prta.pojo.AddressUser;
import com.dy.prta.util.ThreadPoolUtils;
import com.dy.sso.bean.SSOHTTP;
import com.dy.sso.util.Dysso;
import com.dy.sso.view.SSOListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.cny.awf.net.http.CBase;
import org.cny.awf.net.http.H;
import org.cny.awf.net.http.HCallback;
import org.cny.awf.net.http.HResp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通讯录列表
 */
public class AddressListFragment extends Fragment {

    private static final Logger L = LoggerFactory.getLogger(AddressListFragment.class);
    /**
     * Message codes the HTTP callback sends to the handler: fail is 0, success is 1, empty content
     * is 2.
     */
    protected static final int MSG_LOAD_FAIL = 0;
    protected static final int MSG_LOAD_SUCCESS = MSG_LOAD_FAIL + 1;
    protected static final int MSG_LOAD_CONTENT_EMPTY = MSG_LOAD_SUCCESS + 1;

    /**
     * Cached root view, kept across onCreateView calls so the list, adapter and listeners are
     * built and loaded only once per fragment instance.
     */
    private View mainView;
    private PullToRefreshExpandableListView mListView;
    private AddressListAdapter mAddressListAdapter;
    private ViewStub mContentEmpty;
    private View mHeaderView;

    private ProgressDialog progressDialog;
    private String token;
    /**
     * Group list shared by the callback, handler and child click listener; the callback replaces
     * it with each parsed response.
     */
    private List<Address> address;
    private TextView mTitle;
    private RelativeLayout leftBTLayout;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.address_list_page,
                    container, false);
            // Inflated with no parent because it becomes a list header, not a child of the page
            // layout.
            mHeaderView = inflater.inflate(R.layout.chat_page_header, null);
            leftBTLayout = (RelativeLayout) mainView.findViewById(R.id.titlebar_menu_bt_layout);
            mTitle = (TextView) mainView.findViewById(R.id.ic_chat_header_tv);
            mContentEmpty = (ViewStub) mainView.findViewById(R.id.address_list_page_content_empty);
            mListView = (PullToRefreshExpandableListView) mainView.findViewById(R.id.address_list_listview);

            mTitle.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Intent intent = new Intent(getActivity(), CheckLogActivity.class);
                    getActivity().startActivity(intent);
                    // Returning false leaves the long click unconsumed, so other handling of the
                    // event can still run.
                    return false;
                }
            });
            leftBTLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu click is forwarded only when the hosting activity implements the
                    // menu interface; otherwise it does nothing.
                    if (getActivity() instanceof HomeFragment.IMenuOnclickListener) {
                        ((HomeFragment.IMenuOnclickListener) (getActivity())).onClick();
                    }
                }
            });
            // The header is added before setAdapter, which older platform versions of ListView
            // require.
            mListView.getRefreshableView().addHeaderView(mHeaderView);
            address = new ArrayList<Address>();
            mAddressListAdapter = new AddressListAdapter(getActivity(), address);
            mListView.getRefreshableView().setAdapter(mAddressListAdapter);
            mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
                @Override
                public void onRefresh(
                        PullToRefreshBase<ExpandableListView> refreshView) {
                    // A pull re-runs the full login check and reload rather than refreshing from
                    // cache.
                    checkLogin();
                }
            });
            mListView.getRefreshableView().setOnChildClickListener(new ChildOnclickListener());
            checkLogin();
        } else {
            // A reused view may still be attached to the previous container; detaching it first
            // avoids the exception Android throws when adding a view that already has a parent.
            ViewGroup parent = (ViewGroup) mainView.getParent();
            if (parent != null) {
                parent.removeView(mainView);
            }
        }
        return mainView;
    }

    /**
     * 检查登录
     */
    private void checkLogin() {
        Dysso sso = Dysso.createInstance(getActivity().getApplicationContext());
        if (!sso.isSessionValid()) {
            L.debug("session invalid!");
            L.debug("token : {}", Dysso.getToken());
            // The pull indicator is stopped right away; from here the progress dialog shows
            // loading instead.
            mListView.onRefreshComplete();
            sso.login(getActivity(), new SSOListener() {

                @Override
                public void onComplete(SSOHTTP data) {
                    // After a successful login the new token is read before the contacts are
                    // requested, so the request carries the fresh session.
                    token = Dysso.getToken();
                    initGroup();
                }

                @Override
                public void onCancel() {
                    Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            mListView.onRefreshComplete();
            L.debug("session valid!");
            token = Dysso.getToken();
            initGroup();
        }
    }

    /**
     * 初始化数据
     */
    private void initGroup() {
        createProgressDialog();
        // The GET is started off the UI thread; results come back through addressListCallBack and
        // reach the UI via the handler.
        ThreadPoolUtils.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
                args.add(new BasicNameValuePair("token", token));
                L.debug("token : {}", token);
                // Request URL is the app host plus the contacts path, with the token as the only
                // query parameter.
                H.doGet(PrtApp.RcpHost + "usr/org/get-contacts", args, addressListCallBack);
                L.debug("address list url : {}", PrtApp.RcpHost + "usr/org/get-contacts");
            }
        });
    }


    /**
     * 进度条
     */
    private void createProgressDialog() {
        // Indeterminate and cancelable dialog; cancelling only dismisses it and leaves the request
        // running.
        progressDialog = ProgressDialog.show(getActivity(), "", " 加载中，请稍候... ", true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
    }

    protected HCallback.HCacheCallback addressListCallBack = new HCallback.HCacheCallback() {
        @Override
        public void onSuccess(CBase c, HResp res, String data) throws Exception {
            Message msg = new Message();
            try {
                L.debug("addresslist json : {}", data);
                Gson gson = new Gson();
                Type type = new TypeToken<AddressList>() {
                }.getType();
                // The body is parsed into an AddressList wrapper carrying a code and the group
                // data.
                AddressList addressList = gson.fromJson(data, type);
                L.debug("addressList : {}", addressList.getData());
                L.debug("code : {}", addressList.getCode());
                // The field is set before the message is sent, so the handler reads the new groups
                // when it handles MSG_LOAD_SUCCESS.
                address = addressList.getData();
                // Code 0 means success; any other code, e.g. 1, is shown as the empty-content
                // state, not as an error.
                if (addressList.getCode() == 0) {
                    msg.what = MSG_LOAD_SUCCESS;
                    handler.sendMessage(msg);
                } else {
                    msg.what = MSG_LOAD_CONTENT_EMPTY;
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On a parse failure no message is sent; only the dialog is dismissed.
                hideProgressDialog();
            }

        }

        @Override
        public void onError(CBase c, String cache, Throwable err) throws Exception {
            // Network or server errors go to the handler as MSG_LOAD_FAIL, which shows a network
            // toast.
            Message msg = new Message();
            msg.what = MSG_LOAD_FAIL;
            handler.sendMessage(msg);
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_FAIL:
                    mListView.onRefreshComplete();
                    Toast.makeText(getActivity(), "请求失败，请检查网络！", Toast.LENGTH_SHORT).show();
                    hideProgressDialog();
                    break;
                case MSG_LOAD_SUCCESS:
                    // The adapter receives the list parsed by the callback and redraws the groups.
                    mAddressListAdapter.refresh(address);
                    mListView.onRefreshComplete();
                    hideProgressDialog();
                    break;
                case MSG_LOAD_CONTENT_EMPTY:
                    // The empty stub is inflated by making it visible, and the list is hidden;
                    // later loads do not switch them back.
                    mContentEmpty.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                    mListView.onRefreshComplete();
                    hideProgressDialog();
                    break;
            }
        }
    };


    private void hideProgressDialog() {
        // The null and showing checks let this be called when no dialog was created or it was
        // already dismissed or cancelled.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 点击列表内的联系人，打开聊天
     */
    private class ChildOnclickListener implements ExpandableListView.OnChildClickListener {
        @Override
        public boolean onChildClick(ExpandableListView parent, final View v, final int groupPosition, final int childPosition, long id) {
            createProgressDialog();
            // Positions index straight into the group list and that group's users, so they must
            // match what the adapter shows.
            String uuid = address.get(groupPosition).getUsers().get(childPosition).getUuid();
            int uid = 0;
            try {
                // The first two characters of the uuid are dropped and the rest is parsed as an
                // int, e.g. "xx42" gives 42; a short or non-numeric uuid leaves uid at 0.
                String uidText = uuid.substring(2);
                uid = Integer.valueOf(uidText);
            } catch (Exception e) {
                e.printStackTrace();
            }
            L.debug("通讯录 click uid : {}", uid);
            // A uid of 0 is treated as invalid, so no chat is started for it.
            if (uid != 0) {
                IM.startChat(getActivity(), uid, new MslChatAtyStarterWithCheckLogin(getActivity(), false, "blue"));
            }
            // Returning true marks the child click as handled.
            return true;
        }
    }

    /**
     * 打开聊天的回调，返回 301 时重新登录
     */
    class MslChatAtyStarterWithCheckLogin extends MslChatAtyStarter {

        public MslChatAtyStarterWithCheckLogin(Context ctx) {
            super(ctx);
        }

        public MslChatAtyStarterWithCheckLogin(Context ctx, boolean isHide, String color) {
            super(ctx, isHide, color);
        }

        @Override
        public void onDone(int code, Object args) {
            // The base class handles the result first; this override then dismisses the dialog
            // shown on click.
            super.onDone(code, args);
            hideProgressDialog();
            // Code 301 shows a re-login toast and opens the SSO login with empty callbacks, so the
            // chat is not retried afterwards.
            if (code == 301) {
                L.debug("code == 301 and request login!");
                Toast.makeText(getActivity(), "请重新登录！", Toast.LENGTH_SHORT).show();
                //请求登录
                Dysso sso = Dysso.createInstance(getActivity());
                sso.login(getActivity(), new SSOListener() {

                    @Override
                    public void onComplete(SSOHTTP data) {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            } else if (code != 0) {
                // Any other nonzero code shows a failure toast; code 0 needs nothing beyond the
                // base handling.
                Toast.makeText(getActivity(), "获取用户信息失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
