/*
 * Shows the goods just paid for, read from the ShopActivity.SHOP_GOOD_LIST intent extra, with
 * image, title and price. The back button closes the screen. The order button opens
 * ShopMyOrdersActivity with all orders and closes this screen.
 */
package com.dy.prta.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.dy.prta.R;
import com.dy.prta.adapter.CommonAdapter;
import com.dy.prta.adapter.ViewHolder;
import com.dy.prta.pojo.ShopCoursePojo;
import com.dy.prta.view.TopBar;

import java.util.List;

public class ShopHasBuyActivity extends Activity {

	private TopBar topBar;

	private View goToOrder;
	private List<ShopCoursePojo> dataList;

	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.shop_page_order);

		// Filled by ShopActivity from its selected items after a "9000" pay result.
		dataList = getIntent().getParcelableArrayListExtra(ShopActivity.SHOP_GOOD_LIST);

		topBar = (TopBar) findViewById(R.id.topBar);
		listView = (ListView) findViewById(R.id.shop_page_order_list);
		goToOrder = findViewById(R.id.shop_page_order_bar_goorder);
		initEvent();

		bindAdapter();

	}

	private void bindAdapter(){

		CommonAdapter<ShopCoursePojo> listAdapter = new CommonAdapter<ShopCoursePojo>(dataList, this, R.layout.shop_page_order_item) {
			@Override
			public void convertView(ViewHolder viewHolder, ShopCoursePojo bean) {
				viewHolder.setUrlImgView(R.id.shop_page_order_item_img, bean.getImgs()).
						setTextView(R.id.shop_page_order_item_name, bean.getTitle()).
						setTextView(R.id.shop_page_order_item_price, "￥"+bean.getPrice());
			}
		};
		listView.setAdapter(listAdapter);
	}

	private void initEvent(){

		topBar.setTopBarClickListener(new TopBar.topBarClickListener() {
			@Override
			public void leftBtnClick() {
				ShopHasBuyActivity.this.finish();
			}

			@Override
			public void rightBtnClick() {

			}
		});

		goToOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShopHasBuyActivity.this,ShopMyOrdersActivity.class);
				// Opens the order list with every order type shown.
				intent.putExtra("type",ShopMyOrdersActivity.OrderType.ALL);
				startActivity(intent);
				// Removes this screen so going back from the orders list skips it.
				finish();
			}
		});

	}

}
