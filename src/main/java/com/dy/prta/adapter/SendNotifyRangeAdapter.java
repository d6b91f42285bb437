/*
 * Backs a flat list of notification ranges where tapping a row toggles its selection. Selection
 * lives in two structures that the row click handler keeps in step: an ordered list returned by
 * getmSelectRange, and a map that getView reads to draw each row's select or unselect button. The
 * constructor seeds both from an optional preselected list. refresh swaps or clears the data and
 * then redraws.
 */
package com.dy.prta.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dy.prta.R;
import com.dy.prta.activity.SendNotifyRangeActivity;
import com.dy.prta.pojo.SendNotifyRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 类名：SendNotifyRangeAdapter.java<br>
 * 描述： 
 * SendNotifyRangeActivity 发通知之管理组织 : adapter<br>
 *
 */
public class SendNotifyRangeAdapter extends BaseAdapter {
    private static final Logger	L = LoggerFactory.getLogger(SendNotifyRangeActivity.class);

    /** 数据源 */
    private List<SendNotifyRange>	mData;
    private Context					mContext;
    /**
     * Ordered selection in click order; this is the list getmSelectRange hands back.
     */
    private ArrayList<SendNotifyRange> mSelectRange;
    /** 判断哪些是选择的 : Map */
    private Map<SendNotifyRange, Boolean> mSelectRangeMap;
    /** 选中时的动画 */
    private Animation				mSelectPhotoAnim;

    public SendNotifyRangeAdapter(Context context, List<SendNotifyRange> data, ArrayList<SendNotifyRange> selectData) {
        this.mContext = context;
        this.mData = data;

        initSelectPhotoAnim();

        this.mSelectRange = new ArrayList<SendNotifyRange>();
        this.mSelectRangeMap = new HashMap<SendNotifyRange, Boolean>();
        
        // When selectData is non-empty, the adapter keeps that same list object rather than a
        // copy, so later clicks add to and remove from the caller's list. A null or empty argument
        // keeps the fresh empty list.
        if (selectData != null && selectData.size() > 0) {
            this.mSelectRange = selectData;

            for (SendNotifyRange snr : selectData) {
                mSelectRangeMap.put(snr, true);
            }
        } 
    }

    private void initSelectPhotoAnim() {
        // Shrinks from 120% to full size around the view's centre (0.5 of its own width and
        // height) over 300 ms. The one instance is reused for every row.
        mSelectPhotoAnim = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mSelectPhotoAnim.setDuration(300);
        mSelectPhotoAnim.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder mVH;
        if (convertView == null) {
            mVH = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.send_notify_range_item, null);
            mVH.mItemLayout = (LinearLayout) convertView.findViewById(R.id.send_notify_range_layout);
            mVH.mNameTV = (TextView) convertView.findViewById(R.id.send_notify_range_item_tv);
            mVH.mUnSelectBtn = convertView.findViewById(R.id.send_notify_range_item_btn_unselect);
            mVH.mSelectBtn = convertView.findViewById(R.id.send_notify_range_item_btn_select);

            convertView.setTag(mVH);
        } else {
            mVH = (ViewHolder) convertView.getTag();
        }
        
        // The listener is reattached on every bind because a recycled row may now show a different
        // position.
        initSelectRangeClick(mVH, position);

        SendNotifyRange snr = mData.get(position);
        mVH.mNameTV.setText(snr.getName());

        // A missing entry and a false entry both draw the row as unselected. Only a true entry,
        // set by the constructor or a click, shows the select button. Lookups go through
        // SendNotifyRange's equals and hashCode.
        if (mSelectRangeMap.get(snr) == null) {
            setUnSelectBtn(mVH);
        } else {
            if (mSelectRangeMap.get(snr)) {
                setSelectBtn(mVH);
            } else {
                setUnSelectBtn(mVH);
            }
        }
        
        return convertView;
    }

    /**
     * 初始化ItemView Button的单击事件
     * @param mVH
     * @param position
     */
    private void initSelectRangeClick(final ViewHolder mVH, final int position) {
        
        mVH.mItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendNotifyRange snr = mData.get(position);
                // The visible button, not the map, decides the toggle, so the drawn state must
                // match the map; getView keeps them in step on every bind. Example: a row drawn
                // selected is clicked, gets false in the map, is removed from the list and is
                // redrawn unselected.
                if (mVH.mSelectBtn.getVisibility() == View.VISIBLE) {
                    mSelectRangeMap.put(snr, false);
                    mSelectRange.remove(snr);
                    setUnSelectBtn(mVH);
                } else {
                    mSelectRangeMap.put(snr, true);
                    mSelectRange.add(snr);
                    mVH.mSelectBtn.startAnimation(mSelectPhotoAnim);
                    setSelectBtn(mVH);
                }
                
                if (mSelectRange.size() == 0) {
                    // TODO 是否有按钮
                }
                L.debug("select size : {}", mSelectRange.size());
            }
        });
    }

    /**
     * 选择以后的Button
     * @param mVH
     */
    private void setSelectBtn(ViewHolder mVH) {
        mVH.mUnSelectBtn.setVisibility(View.GONE);
        mVH.mSelectBtn.setVisibility(View.VISIBLE);
    }

    /**
     * 未选择的Button
     * @param mVH
     */
    private void setUnSelectBtn(ViewHolder mVH) {
        mVH.mSelectBtn.setVisibility(View.GONE);
        mVH.mUnSelectBtn.setVisibility(View.VISIBLE);
    }
    
    /**
     * 得到选择好的Select Range
     * @return
     */
    public ArrayList<SendNotifyRange> getmSelectRange() {
        // Returns the live list, so later clicks keep changing what the caller holds.
        return mSelectRange;
    }

    /**
     * 刷新数据
     * @param data
     */
    public void refresh(List<SendNotifyRange> data) {
        // A null argument empties the current list in place, which may be the caller's list. The
        // selection list and map are left unchanged either way.
        if (data == null) {
            mData.clear();
        } else {
            mData = data;
        }
        notifyDataSetChanged();
    }
    
    /**
     * Holds the views found once per inflated row, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        LinearLayout mItemLayout;
        TextView	mNameTV;
        View mUnSelectBtn;
        View mSelectBtn;
    }

}
