/*
 * Lets the user request a refund for one item. It reads the item id and price from the launching
 * intent, shows the price as the upper limit and default amount, and offers refund type and reason
 * spinners. Tapping apply sends a GET built by Config.RefundURL, and refundCallBack reports the
 * server's answer by toast. On success, mHandler finishes the activity two seconds later.
 */
package com.dy.prta.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dy.prta.R;
import com.dy.prta.config.Config;

import org.cny.awf.net.http.CBase;
import org.cny.awf.net.http.H;
import org.cny.awf.net.http.HCallback;
import org.cny.awf.net.http.HResp;
import org.json.JSONObject;

public class RefundActivity extends Activity {
	Spinner typeSpinner;
	Spinner reasonSpinner;
	String[] types;
	String[] reasons;
	EditText refundPriceEditText;
	TextView refundPriceTips;
	String refundType;
	String refundReasons;
	ImageView refundBack;
	View refundApply;
	public int itemId;
	public float price;
	public static final int REFUND_SUCCESS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refund_apply);

		Intent intent = getIntent();
		itemId = intent.getIntExtra("itemId", 0);
		String sprice = intent.getStringExtra("price");
		// The "price" extra must be a numeric string, because a missing extra or non-numeric text
		// makes Float.valueOf throw; itemId defaults to 0.
		price = Float.valueOf(sprice);

		refundApply = findViewById(R.id.refund_apply_view);
		typeSpinner = (Spinner) findViewById(R.id.refund_type_spinner);
		reasonSpinner = (Spinner) findViewById(R.id.refund_reason_spinner);
		types = getResources().getStringArray(R.array.refund_type_array);
		reasons = getResources().getStringArray(R.array.refund_reason_array);
		refundPriceEditText = (EditText) findViewById(R.id.refund_price_editText);
		refundPriceTips = (TextView) findViewById(R.id.refund_price_tips);
		refundBack = (ImageView) findViewById(R.id.refund_back);

		// Float.toString is used, so a price extra of "10" shows as "(最多10.0元)" and prefills
		// "10.0".
		refundPriceTips.setText("(最多" + price + "元)");
		refundPriceEditText.setText("" + price);

		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		for (int i = 0; i < types.length; i++) {
			typeAdapter.add(types[i]);
		}
		typeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(typeAdapter);

		ArrayAdapter<String> reasonAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		for (int i = 0; i < reasons.length; i++) {
			reasonAdapter.add(reasons[i]);
		}
		reasonAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		reasonSpinner.setAdapter(reasonAdapter);
		reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// refundReasons and refundType hold the selected entries and stay null until their
				// listeners fire.
				refundReasons = reasons[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				refundType = types[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// The amount field is parsed at tap time; empty or non-numeric text throws
		// NumberFormatException.
		refundApply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The request sends the amount typed in the price field, and an empty string for
				// the fourth parameter.
				H.doGet(
						Config.RefundURL(itemId, refundReasons, refundType,
								"", Float.valueOf(refundPriceEditText.getText().toString())), refundCallBack);
			}
		});
		refundBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RefundActivity.this.finish();

			}
		});
	}

	/**
	 * Only REFUND_SUCCESS finishes the activity; other codes reach the default branch and do
	 * nothing.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REFUND_SUCCESS:
				finish();
			default:
				break;
			}
		};
	};

	protected HCallback.HCacheCallback refundCallBack = new HCallback.HCacheCallback() {
		Context context;

		@Override
		public void onSuccess(CBase base, HResp res, String data)
				throws Exception {
			// A response whose "code" prints as anything other than "0" shows its "msg"; a missing
			// key makes get throw JSONException out of onSuccess.
			JSONObject resultObj = new JSONObject(data);
			if (!resultObj.get("code").toString().equals("0")) {
				showToast(resultObj.get("msg").toString());
			} else {
				showToast("申请退款成功");
				Message msg = new Message();
				msg.what = REFUND_SUCCESS;
				// Finishing is posted 2000 ms later through mHandler rather than done here.
				mHandler.sendMessageDelayed(msg, 2000);
			}
		}

		@Override
		public void onError(CBase base, String cache, Throwable err)
				throws Exception {
			// onError covers a failed request and onExecErr a failure to run it, and each shows
			// its own toast.
			showToast("请求退款失败");
		}

		@Override
		public void onExecErr(CBase base, Throwable e) {
			super.onExecErr(base, e);
			showToast("连接网络失败");
		}
	};

	private void showToast(String msg) {
		// Pads the message with a space on each side.
		Toast.makeText(this, " " + msg + " ", Toast.LENGTH_SHORT).show();
	}
}
