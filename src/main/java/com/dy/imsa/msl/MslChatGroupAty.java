/*
 * Shows a chat group's course card and member portraits, and lets the user open a chat with a
 * member. onCreate sizes grid cells, binds views, then getGroupInfo reads the "mg", "srvI" and
 * "myId" intent extras. When the group id and server prefix are both non-empty, loadCourseInfo
 * shows a progress dialog and sends a "get-grp-info" request. The callback turns the reply into a
 * Message for handler, which runs initData to fill the course card and split members into teacher
 * and student grids; each handler branch dismisses the dialog. Tapping a member turns the uid's
 * trailing digits into an int id for IM.startChat.
 */
package com.dy.imsa.msl;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dy.imsa.R;
import com.dy.imsa.bean.Course;
import com.dy.imsa.bean.Extra;
import com.dy.imsa.bean.Group;
import com.dy.imsa.bean.GroupMember;
import com.dy.imsa.srv.ImDbI;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.cny.awf.base.BaseAty;
import org.cny.awf.net.http.CBase;
import org.cny.awf.net.http.H;
import org.cny.awf.net.http.HCallback;
import org.cny.awf.net.http.HResp;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MslChatGroupAty extends BaseAty {

    private static final Logger L = LoggerFactory.getLogger(MslChatGroupAty.class);

    /**
     * Only this exact, case-sensitive status counts as on sale in isOnSell; any other value,
     * including null, shows the course label.
     */
    private static final String ONSELL = "ONSELL";
    private GridLayout mCourseTeacherLayout;
    private GridLayout mCourseStudentLayout;

    private GridView mTeacherPortraitGridView;
    private GridView mStudentPortraitGridView;

    private ImageView mNewsNotifyBtn;

    /**
     * Filled by Gson in the request callback, so it stays null until a load with code 0 succeeds;
     * the course-detail listener and initData read it.
     */
    private Group mGroup;
    private String mGroupID;
    /**
     * Compared with each member's uid so the user cannot open a chat with themself.
     */
    private String mMyId;
    private ImDbI.MsgG mMsg;

    private ProgressDialog mProgressDialog;

    /**
     * These codes are the only what values handler reacts to; onError sends
     * MSG_LOAD_FAIL_NO_INTERNET, and onSuccess sends one of the other two depending on the reply's
     * code field.
     */
    protected static final int MSG_LOAD_SUCCESS = 1;
    protected static final int MSG_LOAD_FAIL = 2;
    protected static final int MSG_LOAD_FAIL_NO_INTERNET = 0;

    private ImageView mComeBackIV;
    private View.OnClickListener mComeBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Only flips the button's selected state on each tap, so its look can follow the state;
     * nothing else here reads that state.
     */
    private View.OnClickListener mNewsNotifyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.isSelected()) {
                v.setSelected(false);
            } else {
                v.setSelected(true);
            }
        }
    };

    private View.OnClickListener mCourseDetailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Intent intent = new Intent();
                // If tapped before a load succeeded, mGroup or its extra or course is null, and
                // the NullPointerException is caught below, so no activity starts.
                intent.putExtra("id", mGroup.getExt().getCourse().getId());
                intent.putExtra("slide", true);
                intent.setClassName(MslChatGroupAty.this,
                        "com.dy.rcp.activity.CourseDetailActivity");
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private LinearLayout mCourseNowLayout;
    private org.cny.awf.view.ImageView mCourseNowIV;
    private TextView mCourseNowLabel;
    private TextView mTitleTV;

    private TextView mCourseNowNameTV;
    private TextView mCourseNowStudyCountTV;
    private TextView mCourseNowTeacherTV;
    private TextView mCourseNowPriceTV;

    /**
     * Server prefix from the "srvI" extra; the endpoint name is appended with no separator, so the
     * prefix must already end with one.
     */
    private String mSrvI;

    /**
     * Side length in pixels for each square portrait cell built by initCourseLayout.
     */
    private int mGridImageWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msl_chat_group_view);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int margin1DP = getResources().getDimensionPixelSize(R.dimen.margin_1_dp);
        // Screen width minus a hundred 1dp margins, split four ways: a 1080px wide screen with a
        // 3px dp margin gives (1080 - 300) / 4 = 195px.
        mGridImageWidth = (dm.widthPixels -  margin1DP * 10 * 10) / 4;
        initViews();
        // Must follow initViews, because getGroupInfo writes to mTitleTV and the load's result
        // fills the other views.
        getGroupInfo();
    }

    private void initViews() {
        mComeBackIV = (ImageView) findViewById(R.id.msl_chat_group_back_iv);
        mComeBackIV.setOnClickListener(mComeBackListener);

        mCourseNowLayout = (LinearLayout) findViewById(R.id.msl_chat_group_course_now_layout);
        mCourseNowLayout.setOnClickListener(mCourseDetailListener);
        mCourseNowIV = (org.cny.awf.view.ImageView) findViewById(R.id.msl_chat_group_course_now_iv);
        mCourseNowLabel = (TextView) findViewById(R.id.msl_chat_group_course_now_label);
        mTitleTV = (TextView) findViewById(R.id.msl_chat_group_title_tv);

        mCourseNowNameTV = (TextView) findViewById(R.id.msl_chat_group_course_now_name_tv);
        mCourseNowStudyCountTV = (TextView) findViewById(R.id.msl_chat_group_course_now_study_count_tv);
        mCourseNowTeacherTV = (TextView) findViewById(R.id.msl_chat_group_course_now_teacher_tv);
        mCourseNowPriceTV = (TextView) findViewById(R.id.msl_chat_group_course_now_price_tv);

        mCourseTeacherLayout = (GridLayout) findViewById(R.id.msl_chat_group_course_teacher_grid_layout);
        mCourseStudentLayout = (GridLayout) findViewById(R.id.msl_chat_group_course_student_grid_layout);

        mTeacherPortraitGridView = (GridView) findViewById(
                R.id.msl_chat_group_course_teacher_gridview);
        mStudentPortraitGridView = (GridView) findViewById(
                R.id.msl_chat_group_course_student_gridview);

        mNewsNotifyBtn = (ImageView) findViewById(R.id.msl_chat_group_course_news_notify_btn);
        mNewsNotifyBtn.setOnClickListener(mNewsNotifyListener);
    }

    /**
     * Makes a separate listener for each uid, and each has its own lastClickTime, so the delay
     * applies per listener. getView makes a new one on every bind.
     */
    private View.OnClickListener getCourseMemberListener(final String uid) {
        View.OnClickListener mCourseMemberListener = new View.OnClickListener() {

            // 两次点击按钮之间的点击间隔不能少于2000毫秒
            public static final int MIN_CLICK_DELAY_TIME = 2000;
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                // lastClickTime starts at 0, so the first tap always passes; later taps within
                // 2000 ms of the last accepted one are ignored.
                if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                    lastClickTime = currentTime;
                    try {
                        L.debug("click uid : {}, mine uid : {}", uid, mMyId);
                        if (uid == null || uid.equals(mMyId)) {
                            Toast.makeText(MslChatGroupAty.this, "不可以和自己聊天", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Drops the first two characters and parses the rest, so "ab42" gives 42;
                        // a non-numeric rest or a uid shorter than two characters throws and is
                        // caught below.
                        String uidDigits = uid.substring(2);
                        int id = Integer.valueOf(uidDigits);
                        // An id of 0 is ignored with no message.
                        if (id == 0) {
                            return;
                        }

                        IM.startChat(MslChatGroupAty.this, id,
                                new MslChatAtyStarter(MslChatGroupAty.this));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        return mCourseMemberListener;
    }

    private void getGroupInfo() {
        try {
            // A missing or wrong-typed "mg" extra throws here; the empty catch swallows it, so the
            // title keeps its layout text and nothing loads.
            mMsg = (ImDbI.MsgG) getIntent().getSerializableExtra("mg");
            mGroupID = mMsg.id_g;
            String groupName = mMsg.alias_g;
            mSrvI = getIntent().getStringExtra("srvI");
            mMyId = getIntent().getStringExtra("myId");

            if(!TextUtils.isEmpty(groupName)){
                mTitleTV.setText(groupName);
            }

            // Both the group id and the server prefix are needed to build the request, so without
            // either no dialog opens and the screen stays empty.
            if (!TextUtils.isEmpty(mGroupID) && !TextUtils.isEmpty(mSrvI) ) {
                loadCourseInfo();
            }
        } catch (Exception e) {
        }
    }

    private void loadCourseInfo() {
        // The dialog is cancelable, and it stays up until a handler branch or a parse failure in
        // onSuccess hides it.
        createProgressDialog(" 加载中，请稍候... ");
        List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
        // Sends the group id as "r" and a fixed "c" of 1, the same pair the debug line below
        // prints as a query string.
        args.add(new BasicNameValuePair("r", mGroupID));
        args.add(new BasicNameValuePair("c", "1"));
        H.doPost(mSrvI + "get-grp-info", args, loadCorseInfoCallBack);
        L.debug("chat group request url : {}", mSrvI + "get-grp-info?r="
                + mGroupID + "&c=1");
    }

    private HCallback.HCacheCallback loadCorseInfoCallBack = new HCallback.HCacheCallback() {
        @Override
        public void onError(CBase call, String cache, Throwable err)
                throws Exception {
            // Any request failure maps to the no-network code, whatever the real cause; the cache
            // argument is not used.
            Message msg = new Message();
            msg.what = MSG_LOAD_FAIL_NO_INTERNET;
            handler.sendMessage(msg);
        }

        @Override
        public void onSuccess(CBase call, HResp res, String data)
                throws Exception {
            Message msg = new Message();
            try {
                JSONObject obj = new JSONObject(data);
                // Only code 0 counts as success; the "data" field must then hold a JSON object
                // that Gson can map onto Group.
                if (obj.getInt("code") == 0) {

                    Gson gson = new Gson();
                    mGroup = gson.fromJson(obj.getString("data"), Group.class);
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

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case MSG_LOAD_FAIL_NO_INTERNET:
                Toast.makeText(getApplicationContext(), "请求失败，请检查网络！",
                        Toast.LENGTH_SHORT).show();
                hideProgressDialog();

                break;
            case MSG_LOAD_SUCCESS:
                initData();
                hideProgressDialog();

                break;
            case MSG_LOAD_FAIL:
                Toast.makeText(getApplicationContext(), "请求失败！",
                        Toast.LENGTH_SHORT).show();
                hideProgressDialog();

                break;
            }
        }
    };

    private void initData() {
        try {
            // A null mGroup or extra, or any getter throwing, jumps to the catch below, which also
            // skips building both portrait grids.
            Extra extra = mGroup.getExt();
            if (extra != null) {
                Course course = extra.getCourse();

                if (course != null) {
                    mCourseNowNameTV.setText(course.getName());
                    mCourseNowStudyCountTV.setText(course.getJoinCnt() + "");
                    float price = course.getTeachPrice();
                    // Cuts the price to two decimals toward zero: 5.678 becomes 567.8, then 567,
                    // then 5.67. Rounding does not happen.
                    float realPrice = ((int) (price * 100)) / 100f;
                    String priceText = String.format(
                            getString(R.string.msl_chat_group_course_study_value),
                            String.valueOf(realPrice));
                    mCourseNowPriceTV.setText(priceText);
                    mCourseNowTeacherTV.setText(course.getUserName());
                    // The image getter must not return null, or getFirstImageUrl throws and the
                    // member grids below are never built.
                    mCourseNowIV.setUrl(getFirstImageUrl(course.getImgs()));

                    L.debug("dev : groupAty, coursenow urls : {}",
                            course.getImgs());
                    L.debug("dev : groupAty, coursenow url : {}",
                            getFirstImageUrl(course.getImgs()));

                    if (!isOnSell(course.getStatus())) {
                        mCourseNowLabel.setVisibility(View.VISIBLE);
                    } else {
                        mCourseNowLabel.setVisibility(View.GONE);
                    }
                }
            }

            List<GroupMember> gmTeacher = new ArrayList<GroupMember>();
            List<GroupMember> gmStudent = new ArrayList<GroupMember>();
            // Members whose role is GUIDE or ANSWER go to the teacher grid and MEMBER to the
            // student grid, ignoring case; any other role is dropped. A null role or user list
            // throws and leaves both grids unset.
            for (GroupMember gm : mGroup.getUsers()) {
                if (gm.getRole().equalsIgnoreCase("GUIDE")
                        || gm.getRole().equalsIgnoreCase("ANSWER")) {
                    gmTeacher.add(gm);
                } else if (gm.getRole().equalsIgnoreCase("MEMBER")) {
                    gmStudent.add(gm);
                }

            }

            UserPortraitAdapter teacherUPA = new UserPortraitAdapter(
                    getBaseContext(), gmTeacher);
            UserPortraitAdapter studentUPA = new UserPortraitAdapter(
                    getBaseContext(), gmStudent);
            mTeacherPortraitGridView.setAdapter(teacherUPA);
            mStudentPortraitGridView.setAdapter(studentUPA);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the child views of one inflated grid item, stored as the item's tag so recycled views
     * skip repeated findViewById calls.
     */
    static class ViewHolder {
        org.cny.awf.view.ImageView iv;
        View imgType;
        TextView nameTV;
    }

    /**
     * Backs one portrait GridView; the list passed in is used as is, and getItemId is just the
     * position.
     */
    class UserPortraitAdapter extends BaseAdapter implements
            android.widget.AdapterView.OnItemClickListener {
        private Context context;
        private List<GroupMember> groupMembers;

        public UserPortraitAdapter(Context context,
                List<GroupMember> groupMembers) {
            this.context = context;
            this.groupMembers = groupMembers;
        }

        @Override
        public int getCount() {
            return groupMembers.size();
        }

        @Override
        public Object getItem(int position) {
            return groupMembers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // A new item is inflated only when the GridView has no recycled view to offer;
            // otherwise the holder comes back from the tag.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = getLayoutInflater().inflate(
                        R.layout.msl_chat_group_course_teacher_grid_item, null);

                vh.iv = (org.cny.awf.view.ImageView) convertView
                        .findViewById(R.id.msl_chat_group_teacher_grid_item_portrait);
                vh.imgType = convertView
                        .findViewById(R.id.msl_chat_group_teacher_grid_item_type);
                vh.nameTV = (TextView) convertView
                        .findViewById(R.id.msl_chat_group_teacher_grid_item_tv);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            try {
                GroupMember gm = groupMembers.get(position);

                L.debug("dev : groupAty, portrait url : {}", gm.getImg());

                vh.iv.setUrl(gm.getImg());

                // The badge is set or hidden on every bind, because a recycled view may still show
                // the badge of the member it held before.
                if (gm.getRole().equalsIgnoreCase("GUIDE")) {
                    vh.imgType.setVisibility(View.VISIBLE);
                    vh.imgType
                            .setBackgroundResource(R.drawable.ic_msl_chat_group_course_guide);
                } else if (gm.getRole().equalsIgnoreCase("ANSWER")) {
                    vh.imgType.setVisibility(View.VISIBLE);
                    vh.imgType
                            .setBackgroundResource(R.drawable.ic_msl_chat_group_course_answer);
                } else {
                    vh.imgType.setVisibility(View.GONE);
                }

                vh.nameTV.setText(gm.getName());

                // Each bind replaces the item's click listener, so a tap always targets the member
                // now at this position.
                convertView
                        .setOnClickListener(getCourseMemberListener(gm.getUuid()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * Applies the same self check and id parsing as getCourseMemberListener, but with no time
         * gap between taps.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long itemId) {
            try {
                String uid = groupMembers.get(position).getUuid();
                L.debug("click uid : {}, mine uid : {}", uid, mMyId);
                if (uid == null || uid.equals(mMyId)) {
                    Toast.makeText(MslChatGroupAty.this, "不可以和自己聊天", Toast.LENGTH_SHORT).show();
                    return;
                }

                String uidDigits = uid.substring(2);
                int id = Integer.valueOf(uidDigits);
                if (id == 0) {
                    return;
                }

                IM.startChat(MslChatGroupAty.this, id,
                        new MslChatAtyStarter(MslChatGroupAty.this));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides this activity's progress dialog after the parent's onDone has run.
     */
    class MslChatAtyStarterWithCheckLogin extends MslChatAtyStarter {

        public MslChatAtyStarterWithCheckLogin(Context ctx) {
            super(ctx);

        }

        public MslChatAtyStarterWithCheckLogin(Context ctx, boolean isHide,
                String color) {
            super(ctx, isHide, color);
        }

        @Override
        public void onDone(int code, Object args) {
            super.onDone(code, args);
            hideProgressDialog();
        }
    }

    /**
     * Returns the text before the first comma, so "a.png,b.png" gives "a.png". A string with no
     * comma gives null, and a null argument throws.
     */
    private String getFirstImageUrl(String imgs) {
        String result = null;
        if (imgs.contains(",")) {
            int index = imgs.indexOf(",");
            try {
                result = imgs.substring(0, index);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private boolean isOnSell(String status) {
        // The null check comes first, so a missing status is treated as not on sale.
        return status != null && status.equals(ONSELL);
    }

    private void createProgressDialog(String message) {
        // Shows an indeterminate, cancelable dialog with an empty title and no cancel listener;
        // each call replaces the stored reference.
        mProgressDialog = ProgressDialog.show(this, "", message, true, true,
                null);
    }

    private void hideProgressDialog() {
        // Guards the case where no dialog was made, such as getGroupInfo skipping the load, and
        // makes repeat calls harmless.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Inflates one item per member into the teacher or student GridLayout, depending on the flag,
     * sizing each portrait frame to a square of mGridImageWidth.
     */
    @SuppressLint("InflateParams")
    private void initCourseLayout(List<GroupMember> gmTeacher,
            boolean isTeacherLayout) {

        for (GroupMember gm : gmTeacher) {

            try {
                View mGridCourseTeacherItem = getLayoutInflater(
                        ).inflate(
                                R.layout.msl_chat_group_course_teacher_grid_item, null);
                // The item is added before its frame's layout params are read, since params
                // inflated with a null parent may be null until the view is attached.
                if (isTeacherLayout) {
                    mCourseTeacherLayout
                            .addView(mGridCourseTeacherItem);
                } else {
                    mCourseStudentLayout
                            .addView(mGridCourseTeacherItem);
                }
                FrameLayout fl = (FrameLayout) mGridCourseTeacherItem
                        .findViewById(R.id.msl_chat_group_teacher_grid_item_layout);
                org.cny.awf.view.ImageView iv = (org.cny.awf.view.ImageView) mGridCourseTeacherItem
                        .findViewById(R.id.msl_chat_group_teacher_grid_item_portrait);
                View imgType = mGridCourseTeacherItem
                        .findViewById(R.id.msl_chat_group_teacher_grid_item_type);

                TextView nameTV = (TextView) mGridCourseTeacherItem
                        .findViewById(R.id.msl_chat_group_teacher_grid_item_tv);
                ViewGroup.LayoutParams lp = fl.getLayoutParams();
                lp.width = mGridImageWidth;
                lp.height = mGridImageWidth;

                fl.setLayoutParams(lp);
                iv.setUrl(gm.getImg());

                // Applies the same role badge rules as the adapter's getView; a null role throws
                // and skips only this member.
                if (gm.getRole().equalsIgnoreCase("GUIDE")) {
                    imgType.setVisibility(View.VISIBLE);
                    imgType.setBackgroundResource(R.drawable.ic_msl_chat_group_course_guide);
                } else if (gm.getRole().equalsIgnoreCase("ANSWER")) {
                    imgType.setVisibility(View.VISIBLE);
                    imgType.setBackgroundResource(R.drawable.ic_msl_chat_group_course_answer);
                } else {
                    imgType.setVisibility(View.GONE);
                }
                nameTV.setText(gm.getName());

                mGridCourseTeacherItem
                        .setOnClickListener(getCourseMemberListener(gm
                                .getUuid()));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }
}
