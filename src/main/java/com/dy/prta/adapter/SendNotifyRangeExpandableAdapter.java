/*
 * Shows organizations as groups whose children, the departments under each one, are fetched from
 * the server the first time a group is clicked. A fetch runs on a pooled thread. It fills the
 * group's child list, marks the group and all its children selected, and posts a message to a
 * main-thread handler that closes the progress dialog, shows a toast and redraws. Selection is
 * stored on the SendNotifyRange objects themselves. The group's select button sets the parent and
 * every child together, a child click updates the parent to match, and getSelectData reads those
 * flags back into a flat list.
 */
package com.dy.prta.adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dy.prta.PrtApp;
import com.dy.prta.R;
import com.dy.prta.pojo.SendNotifyRange;
import com.dy.prta.pojo.SendNotifyRangeExpandable;
import com.dy.prta.util.ThreadPoolUtils;
import com.dy.sso.util.Dysso;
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

/**
 * 类名：SendNotifyRangeExpandableAdapter.java<br>
 * 描述： SendNotifyRangeActivity 发通知之管理组织 : adapter expandable<br>
 * 
 */
public class SendNotifyRangeExpandableAdapter extends BaseExpandableListAdapter implements
        ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
    private static final Logger		L	= LoggerFactory
                .getLogger(SendNotifyRangeExpandableAdapter.class);
    
    /** 加载失败 */
    protected static final int MSG_LOAD_FAIL = 0;
    /** 加载成功 */
    protected static final int MSG_LOAD_SUCCESS = 1;
    /** 加载失败,请检查网络 */
    protected static final int MSG_LOAD_FAIL_NO_INTERNET = 2;

    /** 数据源 */
    private ArrayList<SendNotifyRangeExpandable> mData;
    private Context					mContext;
    /**
     * Set by createProgressDialog and dismissed through hideProgressDialog. Each load replaces the
     * reference with a new dialog.
     */
    private ProgressDialog progressDialog;

    public SendNotifyRangeExpandableAdapter(Context context,
            ArrayList<SendNotifyRangeExpandable> data) {
        this.mContext = context;
        this.mData = data;
    }

    /**
     * 为选择的Button是否显示选中 <br>
     * true : 选中显示 <br>
     * false : 未选中显示
     * 
     * @param mVH
     */
    private void isSelectBtn(ViewHolder mVH, boolean isSeleted) {
        // Serves group and child rows alike through the ViewHolder base, showing exactly one of
        // the two buttons.
        if (isSeleted) {
            mVH.mUnSelectBtn.setVisibility(View.GONE);
            mVH.mSelectBtn.setVisibility(View.VISIBLE);
        } else {
            mVH.mSelectBtn.setVisibility(View.GONE);
            mVH.mUnSelectBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 得到数据源
     * @return
     */
    public ArrayList<SendNotifyRangeExpandable> getData() {
        return mData;
    }

    /**
     * 得到选择的公司，实际传递的参数 : 
     * 整个公司选中时只传递公司，否则只传递选择的部门 : child
     * @return
     */
    public ArrayList<SendNotifyRange> getSelectData() {
        // A selected parent stands for the whole organization, so its children are skipped;
        // otherwise each selected child is added. Example: parent A is selected, while parent B is
        // not and has child B1 selected and B2 unselected; the result is [A, B1].
        ArrayList<SendNotifyRange> list = new ArrayList<SendNotifyRange>();
        for (SendNotifyRangeExpandable snre : mData) {
            if (snre.getData().isSelected()) {
                list.add(snre.getData());
            } else {
                for (SendNotifyRange snr : snre.getChildData()) {
                    if (snr.isSelected()) {
                        list.add(snr);
                    }
                }
            }
        }
        L.debug("select data : {}", list.toString());
        return list;
    }

    /**
     * 刷新数据
     * @param data
     */
    public void refresh(ArrayList<SendNotifyRangeExpandable> data) {
        if (data == null) {
            // A null argument empties the current list in place. Otherwise the reference is
            // replaced and the old list is left as it was.
            mData.clear();
        } else {
            mData = data;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    /** 部门：Child */
    @Override
    public int getChildrenCount(int groupPosition) {
        return mData.get(groupPosition).getChildData().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mData.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mData.get(groupPosition).getChildData().get(childPosition);
    }
    
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets department rows deliver clicks to onChildClick.
        return true;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, so they repeat across groups and shift when the data changes;
        // hasStableIds reports false to match.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * @注释：获得组的外面展示内容 : 学校
     * @param groupPosition
     * @param isExpanded
     * @param convertView
     * @param parent
     * @return
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        final ViewHolder2Group mVH;
        if (convertView == null) {
            mVH = new ViewHolder2Group();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.send_notify_range_item, null);
            mVH.mItemLayout = (LinearLayout) convertView
                    .findViewById(R.id.send_notify_range_layout);
            mVH.mNameTV = (TextView) convertView.findViewById(R.id.send_notify_range_item_tv);
            mVH.mBtnLayout = convertView.findViewById(R.id.send_notify_range_item_btn_layout);
            mVH.mUnSelectBtn = convertView.findViewById(R.id.send_notify_range_item_btn_unselect);
            mVH.mSelectBtn = convertView.findViewById(R.id.send_notify_range_item_btn_select);
            mVH.mArrow = (ImageView) convertView.findViewById(R.id.send_notify_range_item_arrow);

            convertView.setTag(mVH);
        } else {
            mVH = (ViewHolder2Group) convertView.getTag();
        }
        
        try {
            final SendNotifyRangeExpandable snre = mData.get(groupPosition);
            final SendNotifyRange snr = snre.getData();
            mVH.mNameTV.setText(snr.getName());

            // Until the children are loaded, the row is drawn unselected with no arrow, whatever
            // the parent's flag says. Once loaded, the arrow appears only if there is at least one
            // child, and the buttons follow the parent's flag.
            if (snre.isLoad()) {
                if (snre.getChildData().size() > 0) {
                    mVH.mArrow.setVisibility(View.VISIBLE);
                    this.doExpandableArrow(mVH.mArrow, isExpanded);
                } else {
                    mVH.mArrow.setVisibility(View.INVISIBLE);
                }

                isSelectBtn(mVH, snr.isSelected());
            } else {
                mVH.mArrow.setVisibility(View.INVISIBLE);
                isSelectBtn(mVH, false);
            }
            
            // Reattached on each bind because a recycled row may now hold another group. The click
            // flips the parent and sets every child to the same value; for example, a selected
            // parent becomes unselected along with all its departments. The redraw then refreshes
            // any visible child rows too.
            mVH.mBtnLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isSelectAll = true;
                    if (snr.isSelected()) {
                        isSelectAll = false;
                    }
                    snr.setSelected(isSelectAll);
                    isChildSelectedALL(snre, isSelectAll);
                    notifyDataSetChanged();
                }
            });
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return convertView;
    }

    /**
     * @注释：箭头方向的改变
     * @param isExpanded
     */
    private void doExpandableArrow(ImageView arrow, boolean isExpanded) {
        if (isExpanded) {
            arrow.setImageResource(R.drawable.ic_address_list_group_select);
        } else {
            arrow.setImageResource(R.drawable.ic_address_list_group_normal);
        }
    }
    
    /**
     * @注释：设置所有孩子的选中状态
     * @param snre
     * @param isSelectedAll
     */
    private void isChildSelectedALL(SendNotifyRangeExpandable snre, boolean isSelectedAll) {
        for (SendNotifyRange snr : snre.getChildData()) {
            snr.setSelected(isSelectedAll);
        }
    }

    /**
     * 获得子元素的view
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        final ViewHolder2Child ch;
        if (convertView == null) {
            ch = new ViewHolder2Child();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.send_notify_range_item, null);

            ch.mItemLayout = (LinearLayout) convertView
                    .findViewById(R.id.send_notify_range_layout);
            ch.mNameTV = (TextView) convertView.findViewById(R.id.send_notify_range_item_tv);
            ch.mUnSelectBtn = convertView.findViewById(R.id.send_notify_range_item_btn_unselect);
            ch.mSelectBtn = convertView.findViewById(R.id.send_notify_range_item_btn_select);

            convertView.setTag(ch);
        } else {
            ch = (ViewHolder2Child) convertView.getTag();
        }
        
        try {
            SendNotifyRange snrChild = mData.get(groupPosition).getChildData()
                    .get(childPosition);
            ch.mNameTV.setText(snrChild.getName());
            // A child's own flag decides its buttons, independent of the parent's flag.
            isSelectBtn(ch, snrChild.isSelected());
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return convertView;
    }

    /** 子View的点击效果 */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
        SendNotifyRangeExpandable snre = mData.get(groupPosition);
        final SendNotifyRange snr = snre.getChildData().get(childPosition);
        // Deselecting any child clears the parent, since the organization is no longer fully
        // chosen. Selecting a child sets the parent only when every child is then selected; for
        // example, with three children and two already selected, clicking the third selects the
        // parent too. Returning true marks the click as handled.
        if (snr.isSelected()) {
            snr.setSelected(false);
            snre.getData().setSelected(false);
        } else {
            snr.setSelected(true);
            if (isAllChildSelected(snre)) {
                snre.getData().setSelected(true);
            }
        }
        
        notifyDataSetChanged();
        return true;
    }

    private boolean isAllChildSelected(SendNotifyRangeExpandable snre) {
        // Scans every child without stopping early. An empty child list yields true.
        boolean result = true;
        for (SendNotifyRange snr : snre.getChildData()) {
            if (!snr.isSelected()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        SendNotifyRangeExpandable snre = mData.get(groupPosition);
        // Only a click on a group not yet loaded starts a fetch. Returning false lets the list
        // still expand or collapse the group as usual, so the children appear after the success
        // message triggers a redraw.
        if (snre != null && !snre.isLoad()) {
            requestGetGroupExpandable(snre);
        }
        return false;
    }

    /**
     * 访问服务器端，获取child数据
     */
    private void requestGetGroupExpandable(final SendNotifyRangeExpandable snre) {
        // The dialog is shown on the calling thread before the background task starts. It stays
        // until hideProgressDialog runs, since it is created non-cancelable.
        createProgressDialog(" 加载中，请稍候... ");
        ThreadPoolUtils.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HCallback.HCacheCallback getSendNotifyRangeExpandableCallBack = new HCallback.HCacheCallback() {

                    @Override
                    public void onSuccess(CBase c, HResp res, String data) throws Exception {
                        Message msg = new Message();
                        try {
                            L.debug("getSendNotifyRangeExpandable json : {}", data);
                            Gson gson = new Gson();
                            JSONObject obj = new JSONObject(data);

                            int code = obj.getInt("code");
                            // A code of 0 means success. The children then come as a JSON array in
                            // the data field, which Gson turns into SendNotifyRange objects.
                            if (code == 0) {
                                // 加载数据
                                String str = obj.getString("data");
                                ArrayList<SendNotifyRange> tmp = gson.fromJson(str,
                                        new TypeToken<List<SendNotifyRange>>() {
                                        }.getType());
                                L.debug("List<SendNotifyRange> : {}", tmp);

                                // Loading also selects the parent and all the new children, so a
                                // group opened for the first time starts fully chosen.
                                snre.setLoad(true);
                                snre.setChildData(tmp);

                                snre.getData().setSelected(true);
                                isChildSelectedALL(snre, true);

                                msg.what = MSG_LOAD_SUCCESS;
                                handler.sendMessage(msg);
                            } else {
                                msg.what = MSG_LOAD_FAIL;
                                handler.sendMessage(msg);
                            }
                        } catch (Exception e) {
                            // A parse error closes the dialog but sends no message, so no toast
                            // appears and the list is not redrawn.
                            e.printStackTrace();
                            hideProgressDialog();
                        }
                    }

                    @Override
                    public void onError(CBase c, String data, Throwable err)
                            throws Exception {
                        // Any error reported by the request is shown to the user as a network
                        // failure.
                        Message msg = new Message();
                        msg.what = MSG_LOAD_FAIL_NO_INTERNET;
                        handler.sendMessage(msg);
                    }

                    
                };

                List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
                // The request carries the token from Dysso and the parent organization's id as
                // pid, and the response fills that parent's child list.
                args.add(new BasicNameValuePair("token", Dysso.getToken()));
                args.add(new BasicNameValuePair("pid", snre.getData().getId()));
                H.doGet(PrtApp.RcpHost + "usr/org/get-org-list", args,
                        getSendNotifyRangeExpandableCallBack);

                L.debug("sendHomework request range pid : {}", snre.getData().getId());
                L.debug("sendHomework request range url : {}", PrtApp.RcpHost + "usr/org/get-org-list");
            }
        });
    }
    
    /**
     * 创建dialog
     * @param msg
     */
    private void createProgressDialog(String msg) {
        // Arguments are an empty title, the message, an indeterminate spinner, non-cancelable, and
        // no cancel listener.
        progressDialog = ProgressDialog.show(mContext, "", msg, true, false, null);
    }
    
    /**
     * 取消加载Dialog
     */
    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // 取消Dialog
            hideProgressDialog();
            
            switch (msg.what) {
                case MSG_LOAD_FAIL_NO_INTERNET:
                    Toast.makeText(mContext, "请求失败，请检查网络！", Toast.LENGTH_SHORT).show();
                    break;
                case MSG_LOAD_FAIL:
                    Toast.makeText(mContext, "请求失败！", Toast.LENGTH_SHORT).show();
                    break;
                case MSG_LOAD_SUCCESS:
                    Toast.makeText(mContext, "加载成功！", Toast.LENGTH_SHORT).show();
                    // The redraw picks up the new child list, the arrow and the selection flags
                    // set by the callback.
                    notifyDataSetChanged();
                    break;
                    
                default:
                    break;
            }
        };
    };
    
    /**
     * 类名：ViewHolder.java<br>
     * 描述： 父元素 ViewHolder <br>
     *
     */
    static class ViewHolder {
        /**
         * The base holds only the two buttons, so isSelectBtn can take either holder type.
         */
        View mUnSelectBtn;
        View mSelectBtn;
    }
    
    /**
     * Group rows add mBtnLayout, the tappable area that selects or clears the whole group, and the
     * expand arrow.
     */
    static class ViewHolder2Group extends ViewHolder {
        LinearLayout mItemLayout;
        TextView	mNameTV;
        View mBtnLayout;
        ImageView	mArrow;
    }
    
    static class ViewHolder2Child extends ViewHolder {
        LinearLayout mItemLayout;
        TextView	mNameTV;
    }
}
