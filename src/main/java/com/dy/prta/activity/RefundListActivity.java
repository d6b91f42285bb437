/*
 * Shows the refund list layout and keeps its ListView in refundList.
 */
package com.dy.prta.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.dy.prta.R;

public class RefundListActivity extends Activity {
	ListView refundList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refund_list);
		refundList = (ListView)findViewById(R.id.refund_list_listview);
		
	}
	
	/**
	 * Pads the text with one space on each side before showing it briefly.
	 */
	private void showToast(String msg) {
		Toast.makeText(this, " " + msg + " ", Toast.LENGTH_SHORT).show();
	}
}
