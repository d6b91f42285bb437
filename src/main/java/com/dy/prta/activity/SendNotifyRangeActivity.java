/*
 * Picker screen where the user chooses the groups a notice goes to from an expandable list. It
 * receives the list as a Serializable extra under DATA and calls finish when the extra is missing,
 * empty or unreadable. The adapter serves both as the list's data source and as its group and
 * child click listener. The next button returns the adapter's full list and its selected ranges
 * with RESULT_OK; back closes with no result.
 */
package com.dy.prta.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dy.prta.R;
import com.dy.prta.adapter.SendNotifyRangeExpandableAdapter;
import com.dy.prta.pojo.SendNotifyRangeExpandable;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendNotifyRangeActivity extends Activity {
	
	private static final Logger L = LoggerFactory.getLogger(SendNotifyRangeActivity.class);
	
	public static final String DATA = "snr";
	public static final String DATA_HAS_SELECTED = "snr_selected";
	private TextView mComeBack;
	private TextView mNext;
	private ListView mListView;
	private ExpandableListView mExpandableListView;
	private ArrayList<SendNotifyRangeExpandable> mData;
	private SendNotifyRangeExpandableAdapter mSendNotifyRangeExpandableAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// finish only schedules closing, so the rest of onCreate still runs after it.
		checkData();
		setContentView(R.layout.send_notify_range);
		initView();
		initData();
		initClick();
	}

	private void checkData() {
		try {
			if (getIntent().getSerializableExtra(DATA) != null) {
				mData = (ArrayList<SendNotifyRangeExpandable>)getIntent().getSerializableExtra(DATA);
			}
			if (mData == null || mData.size() <= 0) {
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}
	
	private void initView() {
		mComeBack = (TextView)findViewById(R.id.send_notify_range_back);
		mNext = (TextView)findViewById(R.id.send_notify_range_next);
		mListView = (ListView)findViewById(R.id.send_notify_range_listview);
		// Only the expandable list is used; the plain list stays hidden.
		mListView.setVisibility(View.GONE);
		mExpandableListView = (ExpandableListView)findViewById(R.id.send_notify_range_expandablelistview);
	}
	
	private void initData() {
		mSendNotifyRangeExpandableAdapter = new SendNotifyRangeExpandableAdapter(this, mData);
		mExpandableListView.setAdapter(mSendNotifyRangeExpandableAdapter);
		// The adapter receives the clicks, so it holds the selection that setData reads.
		mExpandableListView.setOnGroupClickListener(mSendNotifyRangeExpandableAdapter);
		mExpandableListView.setOnChildClickListener(mSendNotifyRangeExpandableAdapter);
	}
	
	private void initClick() {
		mComeBack.setOnClickListener(mFinishListener);
		mNext.setOnClickListener(mNextListener);
	}
	
	private View.OnClickListener mFinishListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener mNextListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			setData();
			finish();
		}
	};
	
	/**
	 * The whole list goes back under DATA so the caller keeps the selection state, and the chosen
	 * items go under DATA_HAS_SELECTED.
	 */
	private void setData() {
		Intent intent = new Intent();
		intent.putExtra(DATA, mSendNotifyRangeExpandableAdapter.getData());
		intent.putExtra(DATA_HAS_SELECTED, mSendNotifyRangeExpandableAdapter.getSelectData());
		setResult(RESULT_OK, intent);
	}
}
