/*
 * Binds each order in the list to a row showing the seller, a nested list of the order's items and
 * a status label, with the pay and confirm buttons shown or hidden according to the status. Pay
 * asks the server for a signed order string through PayOrderCallBack, which then runs the Alipay
 * PayTask on a background thread. Confirm sends the order's item ids through ConfirmOrderCallBack.
 * On success, both paths post a what=1 message carrying the page number to ShopMyOrdersActivity's
 * static handler so that the activity can reload; errors and non-zero server codes show a toast
 * instead.
 */
package com.dy.prta.adapter;

import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dy.alipay.Result;
import com.dy.prta.R;
import com.dy.prta.activity.ShopMyOrdersActivity;
import com.dy.prta.config.Config;
import com.dy.prta.pojo.OrderPojo;
import com.dy.prta.view.NonScrollListView;

import java.util.ArrayList;
import java.util.List;

import org.cny.awf.net.http.CBase;
import org.cny.awf.net.http.H;
import org.cny.awf.net.http.HCallback;
import org.cny.awf.net.http.HResp;
import org.json.JSONObject;

/**
 * 商家订单列表适配器
 */
public class ShopMyOrdersAdapter extends BaseAdapter {
	public static String LOG_TAG = "ShopMyOrdersAdapter";
	private Activity context;
	private List<OrderPojo> orders;
	/**
	 * Set only by the constructor and sent back as msg.obj in every reload message from the
	 * callbacks.
	 */
	private int page;

	public ShopMyOrdersAdapter(Activity context, List<OrderPojo> orders,int page) {
		super();
		this.context = context;
		this.orders = orders;
		this.page = page;
	}

	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift whenever the list contents change.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.shop_my_orders_item, null);
			viewHolder = new ViewHolder();
			viewHolder.sellerName = (TextView) convertView.findViewById(R.id.shop_my_orders_item_sellerName);
			viewHolder.orderItem = (NonScrollListView) convertView.findViewById(R.id.shop_my_orders_item_subListView);
			viewHolder.pay = (Button) convertView.findViewById(R.id.shop_my_orders_item_pay);
			viewHolder.confirm = (Button) convertView.findViewById(R.id.shop_my_orders_item_confirm);
			viewHolder.rework = (Button) convertView.findViewById(R.id.shop_my_orders_item_rework);
			viewHolder.payStatus = (TextView) convertView.findViewById(R.id.shop_my_orders_item_payStatus);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// A new item adapter is built on every bind, including for recycled rows, so the nested
		// list always shows the current order's items.
		ShopMyOrdersItemAdapter listAdapter = new ShopMyOrdersItemAdapter(context,orders.get(position).getItems());
		viewHolder.orderItem.setAdapter(listAdapter);
		viewHolder.sellerName.setText("卖家："+orders.get(position).getSellerName());

		// Each status is tested by its own if, and getStatus() must be non-null or equals throws.
		// UNPAID shows only pay, DISPATCH shows only confirm, and SUCCESS shows neither; rework
		// stays hidden in all three.
		if(orders.get(position).getStatus().equals("UNPAID")){
			Log.i(LOG_TAG,orders.get(position).getStatus());
			viewHolder.payStatus.setText("未付款");
			viewHolder.pay.setVisibility(View.VISIBLE);
			viewHolder.confirm.setVisibility(View.GONE);
			viewHolder.rework.setVisibility(View.GONE);
		}
		if(orders.get(position).getStatus().equals("DISPATCH")){
			Log.i(LOG_TAG,orders.get(position).getStatus());
			viewHolder.payStatus.setText("已付款");
			viewHolder.confirm.setVisibility(View.VISIBLE);
			viewHolder.pay.setVisibility(View.GONE);
			viewHolder.rework.setVisibility(View.GONE);
		}
		if(orders.get(position).getStatus().equals("SUCCESS")){
			Log.i(LOG_TAG,orders.get(position).getStatus());
			viewHolder.payStatus.setText("交易成功");
			viewHolder.confirm.setVisibility(View.GONE);
			viewHolder.pay.setVisibility(View.GONE);
			viewHolder.rework.setVisibility(View.GONE);
		}
		if(orders.get(position).getStatus().equals("CANCEL")){
			Log.i(LOG_TAG,orders.get(position).getStatus());
			viewHolder.payStatus.setText("已取消");
		}
		
		// Listeners are re-attached on every bind, so a recycled row's buttons act on the position
		// it now shows.
		final int this_position = position;
		
		//确认订单
		viewHolder.confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Collects every item id of the order as a string into one request; for example,
				// an order with items 11 and 12 sends ["11","12"].
				List<String> orderNos = new ArrayList<String>();
				for(int i=0;i<orders.get(this_position).getItems().size();i++){
					orderNos.add(String.valueOf(orders.get(this_position).getItems().get(i).getItemId()));
				}
				H.doGet(Config.ConfirmOrderUrl(orderNos), new ConfirmOrderCallBack(this_position));
			}
		});
		
		//支付
		viewHolder.pay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {	
				List<String> orderNos = new ArrayList<String>();
				// Payment is requested for a single order number, with an empty string as the
				// second argument to the signing URL.
				orderNos.add(orders.get(this_position).getOrderNo());
				H.doGet(Config.AliPayRSASign(orderNos, ""), new PayOrderCallBack(this_position));
				// Posted right after the request is queued, without waiting for its result, and
				// with obj left null, unlike the callback messages that carry page.
				Message msg = new Message();
				msg.what = 1;
				ShopMyOrdersActivity.mHandler.sendMessage(msg);
			}
		});
		
		return convertView;
	}

	static class ViewHolder {
		TextView sellerName;
		NonScrollListView orderItem;
		Button pay;
		Button confirm;
		Button rework;
		TextView payStatus;
	}

	/**
	 * Pads the text with a space on each side before showing a short toast.
	 */
	private void showToast(String msg) {
		Toast.makeText(context, " " + msg + " ", Toast.LENGTH_SHORT).show();
	}
	
	
	
	/**
	 * Expects a JSON reply whose "code" is "0" on success, with "data" holding the order string to
	 * hand to PayTask.
	 */
	class PayOrderCallBack extends HCallback.HCacheCallback{
		int position = 0;
		
		public PayOrderCallBack(int position){
			this.position = position;
		}
		@Override
		public void onSuccess(CBase c, HResp res, String data) throws Exception {
			JSONObject resultObj = new JSONObject(data);
			// The code is compared after toString(), so both a numeric 0 and the string "0" count
			// as success; anything else shows the server's "msg".
			if(!resultObj.get("code").toString().equals("0")){
				showToast(resultObj.get("msg").toString());
			}else{
				String orderInfo = resultObj.get("data").toString();
				Log.i("ALIPAY", orderInfo);
				final String forderInfo = orderInfo;
				// PayTask.pay blocks until the payment flow ends, so it runs on a new thread;
				// anything touching the UI from there has to go through runOnUiThread.
				Runnable payRunnable = new Runnable() {
					@Override
					public void run() {
						PayTask alipay = new PayTask(context);
						String result = alipay.pay(forderInfo);
						Result payResult = new Result(result);
						@SuppressWarnings("unused")
						String resultInfo = payResult.getResult();// 同步返回需要验证的信息		
						String resultStatus = payResult.getResultStatus();
						
						// The "9000" branch does nothing of its own; only "8000" gets a toast, and
						// every status falls through to the reload message.
						if (TextUtils.equals(resultStatus, "9000")) {			
						} else {
							// 判断resultStatus 为非"9000"则代表可能支付失败
							// "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
							if (TextUtils.equals(resultStatus, "8000")) {
								// Toast 需在主线程显示
								context.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(context, "支付结果确认中", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
						// Sent whatever the payment status was, so the list reloads even after a
						// failed or cancelled payment.
						Message msg = new Message();
						msg.what = 1;
						msg.obj = page;
						ShopMyOrdersActivity.mHandler.sendMessage(msg);
					}
				};
				Thread payThread = new Thread(payRunnable);
				payThread.start();		
			}		
		}

		@Override
		public void onError(CBase c, String cache, Throwable err)
				throws Exception {
			Log.i(LOG_TAG,err.getMessage());
			showToast("获取支付宝签名失败");	
		}
		
	}
	
	
	/**
	 * Uses the same code/msg reply convention as the pay callback; only a "0" code triggers the
	 * success toast and the reload message carrying page.
	 */
	class ConfirmOrderCallBack extends HCallback.HCacheCallback{
		int position = 0;
		public ConfirmOrderCallBack(int position){
			this.position = position;
		}
		@Override
		public void onSuccess(CBase c, HResp res, String data) throws Exception {
			Log.i(LOG_TAG,res.getCode()+"");
			Log.i(LOG_TAG,data);
			JSONObject resultObj = new JSONObject(data);
			if(!resultObj.get("code").toString().equals("0")){
				showToast(resultObj.get("msg").toString());
			}else{
				showToast("确认订单成功");
				Message msg = new Message();
				msg.what = 1;
				msg.obj = page;
				ShopMyOrdersActivity.mHandler.sendMessage(msg);
			}
			
		}

		@Override
		public void onError(CBase c, String cache, Throwable err)
				throws Exception {
			Log.i(LOG_TAG,err.getMessage());
			showToast("确认订单失败");	
		}
		
	}

}
