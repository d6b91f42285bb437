/*
 * Binds each item of one order to a row showing its course name, a ￥-prefixed price, an image
 * loaded from a URL and a refund button. ShopMyOrdersAdapter builds one instance per order row to
 * fill that row's nested list. Tapping refund opens RefundActivity with the item's id and price as
 * the "itemId" and "price" extras.
 */
package com.dy.prta.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dy.prta.R;
import com.dy.prta.activity.RefundActivity;
import com.dy.prta.pojo.OrderPojo;

import java.util.List;

import org.cny.awf.view.ImageView;

/**
 * 商家订单列表、子项适配器
 */
public class ShopMyOrdersItemAdapter extends BaseAdapter{
	public static String LOG_TAG = "ShopMyOrdersItemAdapter";
	private Context context;
	/**
	 * Held by reference, so getCount and getView always read the list's current contents.
	 */
	private List<OrderPojo.OrderItems> orders;
	
	public ShopMyOrdersItemAdapter(Context context,
			List<OrderPojo.OrderItems> orders) {
		super();
		this.context = context;
		this.orders = orders;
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView,final ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.shop_my_orders_item_item, null);
			viewHolder = new ViewHolder();
			viewHolder.goodDetail = (TextView) convertView.findViewById(R.id.shop_my_orders_item_item_good_detail);
			viewHolder.goodPrice = (TextView) convertView.findViewById(R.id.shop_my_orders_item_item_good_price);
			viewHolder.goodImg = (ImageView) convertView.findViewById(R.id.shop_my_orders_item_item_good_iv);
			viewHolder.refund = (Button) convertView.findViewById(R.id.shop_my_orders_item_refund);


			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The image is fetched from the URL string by the library ImageView's setUrl; the price
		// text is the ￥ sign followed by whatever getCoursePrice() yields.
		viewHolder.goodDetail.setText(orders.get(position).getCourseName());
		viewHolder.goodPrice.setText("￥"+orders.get(position).getCoursePrice());
		viewHolder.goodImg.setUrl(orders.get(position).getCourseImgs());
		//只是改变按钮状态
		if(orders.get(position).getItemStatus().equals("DISPATCH")){
			viewHolder.refund.setVisibility(View.INVISIBLE);
		}else{
			viewHolder.refund.setVisibility(View.INVISIBLE);
		}
		
		// The listener is rebound on every call, so a recycled row targets its current item.
		final int this_position = position;
		//点击是进入退款界面
		viewHolder.refund.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context,RefundActivity.class);
				// Id and price are read from the list at click time, not at bind time.
				intent.putExtra("itemId",orders.get(this_position).getItemId());
				intent.putExtra("price",orders.get(this_position).getCoursePrice());
				context.startActivity(intent);
			}
		});
		
		return convertView;
	}

	static class ViewHolder {
		ImageView goodImg;
		TextView goodDetail;
		TextView goodPrice;
		Button refund;
	}

}
