/*
 * Lists shop goods in a pull-to-refresh list, lets the user toggle items with a running total and
 * count, and runs an Alipay purchase for the selected items. A fresh load (first open, pull,
 * search) resets to page one and replaces dataList while keeping selections by id; reaching the
 * last row appends the next page. Buying needs a valid SSO session, then runs a chain: place
 * order, fetch a signed order string, call PayTask on a worker thread, and hand the result to
 * mHandler on the main thread. isPaying spans this chain so a second purchase cannot start until
 * it ends or fails.
 */
package com.dy.prta.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dy.alipay.Result;
import com.dy.prta.R;
import com.dy.prta.adapter.CommonAdapter;
import com.dy.prta.adapter.ViewHolder;
import com.dy.prta.config.Config;
import com.dy.prta.pojo.ListShopCoursePojo;
import com.dy.prta.pojo.MakeOrderCallBackPojo;
import com.dy.prta.pojo.ShopCoursePojo;
import com.dy.prta.view.TopBar;
import com.dy.sso.bean.SSOHTTP;
import com.dy.sso.util.Dysso;
import com.dy.sso.view.SSOListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.cny.awf.net.http.CBase;
import org.cny.awf.net.http.H;
import org.cny.awf.net.http.HCallback;
import org.cny.awf.net.http.HResp;
import org.cny.awf.net.http.cres.CRes;
import org.json.JSONObject;

public class ShopActivity extends Activity {
	/**
	 * Value of Message.what that the pay thread uses to route the Alipay result string to
	 * mHandler.
	 */
	private static final int SDK_PAY_FLAG = 1;
	/**
	 * Intent extra key under which the bought items are passed to ShopHasBuyActivity, which reads
	 * the same constant.
	 */
	public static final String SHOP_GOOD_LIST = "shop_good_list";
	private TopBar topBar;

	private TextView totalPrice, choose;

	private View purchase;

	private PullToRefreshListView mRefreshListView;
	private CommonAdapter<ShopCoursePojo> listAdapter;

	private EditText search_word;
	private ImageView searchBtn;
	private View mHeaderView;
	private String searchKey;

	/**
	 * Makes sure the search bar header is added to the list only once.
	 */
	private boolean toAddListHeader = true;

	public String LOG_TAG = "ShopActivity";

	/**
	 * Current goods shown in the list; selection flags live on these items, so totals and the
	 * bought list are all computed from it.
	 */
	private List<ShopCoursePojo> dataList = new ArrayList<ShopCoursePojo>();


	/**
	 * Set when an order request starts and cleared on every failure path or when the pay result
	 * arrives.
	 */
	private boolean isPaying = false;

	/**
	 * Page of the last load; reset to 1 by initData and raised by one per load-more request.
	 */
	int PageNo = 1;
	int PageSize = 50;

    /**
     * Created on the main thread, so pay results posted from the worker thread are handled where
     * UI and startActivity may be used.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
					isPaying = false;
                    Result payResult = new Result((String) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
						Intent intent = new Intent(ShopActivity.this, ShopHasBuyActivity.class);
						// Selections are still set on dataList here, so the list passed on is
						// exactly what was ordered.
						intent.putParcelableArrayListExtra(SHOP_GOOD_LIST, (ArrayList<ShopCoursePojo>) getSelectList());
						startActivity(intent);
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(ShopActivity.this, "支付结果确认中",
                                    Toast.LENGTH_SHORT).show();

                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_page);

		topBar = (TopBar) findViewById(R.id.topBar);
		totalPrice = (TextView) findViewById(R.id.shop_page_price);
		choose = (TextView) findViewById(R.id.shop_page_choose);
		purchase = findViewById(R.id.shop_page_purchase);

		mHeaderView = getLayoutInflater().inflate(R.layout.search_bar, null);
		searchBtn = (ImageView) mHeaderView.findViewById(R.id.search_bar_search);
		search_word = (EditText) mHeaderView.findViewById(R.id.search_bar_search_word);

		mRefreshListView = (PullToRefreshListView) findViewById(R.id.shop_page_goods_listview);
		mRefreshListView.setShowViewWhileRefreshing(true);
		mRefreshListView.setScrollEmptyView(false);


		if (toAddListHeader) {
			mRefreshListView.getRefreshableView().addHeaderView(mHeaderView);
			toAddListHeader = false;
		}

		// Closed by listGoodCallBack on success or failure.
		showLoadingDialog(" 正在读取商品列表 ");
		initData();
		initEvent();
	}

	ProgressDialog progressDialog;

	private void showLoadingDialog(String msg) {
		progressDialog = ProgressDialog.show(this, "", msg, false, true);
	}

	private void dismissLoadingDialog() {
		if (progressDialog != null) progressDialog.dismiss();
	}

	private void showToast(String msg) {
		Toast.makeText(this, " " + msg + " ", Toast.LENGTH_SHORT).show();
	}

	private void initEvent() {

		mRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				initData();
			}
		});
		mRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				System.out.println("next page!");
				// Raised before the request, so with PageSize 50 the second call asks for page 2
				// under the current searchKey.
				PageNo++;
				H.doGet(Config.ListGoodsURL(searchKey, PageNo, PageSize), loadMoreGoodCallBack);
			}
		});

		topBar.setTopBarClickListener(new TopBar.topBarClickListener() {
			@Override
			public void leftBtnClick() {
				ShopActivity.this.finish();
			}

			@Override
			public void rightBtnClick() {
				Intent intent = new Intent(ShopActivity.this, ShopOrdersCenterActivity.class);
				startActivity(intent);
			}
		});

		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				search_word.clearFocus();
				// Stored so later refreshes and load-more requests keep the same filter.
				searchKey = search_word.getText().toString().trim();
				initData();
			}
		});

		/**
		 * 设置购买事件
		 */
		purchase.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Without a valid session the user logs in first and the order goes ahead only on
				// completion.
				Dysso sso = Dysso.createInstance(getApplicationContext());
				if (!sso.isSessionValid()) {
					sso.login(ShopActivity.this, new SSOListener() {
						@Override
						public void onComplete(SSOHTTP data) {
							takeOrder();
						}

						@Override
						public void onCancel() {
							showToast("请先登录");
						}
					});

				} else {
					takeOrder();
				}
			}
		});

		/**
		 * 设置点击事件
		 */
		mRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//  position 需减去列表头部占用的位置
				Log.i("onItemClick", "" + (position - 2));
				// The adapter index is the list position minus the two header rows before the
				// goods, so tapping position 2 toggles item 0.
				ShopCoursePojo shopCoursePojo = listAdapter.getItem(position - 2);

				//  切换商品的选择状态
				shopCoursePojo.setSelected(!shopCoursePojo.isSelected());
				// Both labels are recomputed over the whole dataList after each toggle.
				totalPrice.setText("￥" + calculatePrice());
				choose.setText("已选：" + calculateChoose() + "件");
				listAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 执行购买下单等一系列操作
	 */
	private void takeOrder() {

		//  检测意向商品是否存在
		final List<ShopCoursePojo> list = getSelectList();
		// An empty selection stops here and sends no request.
		if (list.size() == 0) {
			Toast.makeText(ShopActivity.this, "请选择商品", Toast.LENGTH_SHORT).show();
		} else {

			showLoadingDialog(" 正在下单，请稍候... ");
			// Blocks a second order while the previous pay chain is still running.
			if (isPaying) Toast.makeText(ShopActivity.this, "正在请求支付，请稍后", Toast.LENGTH_SHORT).show();
			else {
				try {
					isPaying = true;
					List<Integer> goodIds = new ArrayList<Integer>();
					//  生成订单商品id信息列表
					for (int i = 0; i < list.size(); i++) {
						goodIds.add(list.get(i).getId());
					}
					// Result goes to makeOrderCallBack, which continues to the signing step.
					H.doGet(Config.MakeOrderUrl(goodIds), makeOrderCallBack);
				} catch (Exception ex) {
					ex.printStackTrace();
					// Cleared so a later tap can retry.
					isPaying = false;
					Toast.makeText(this, "请求下单失败,请检查网络", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Fresh first-page load; the result replaces dataList rather than appending to it.
	 */
	private void initData() {
		PageNo = 1;
		H.doGet(Config.ListGoodsURL(searchKey, 1, 50), listGoodCallBack);
	}

	private void refreshAdapter() {
		// Builds a new adapter over the current dataList each time, so a replaced list is picked
		// up.
		listAdapter = new CommonAdapter<ShopCoursePojo>(dataList, this, R.layout.shop_page_item) {
			@Override
			public void convertView(ViewHolder viewHolder, ShopCoursePojo bean) {
				viewHolder.setTextView(R.id.shop_page_item_name, bean.getTitle()).
						setUrlImgView(R.id.shop_page_item_img, bean.getImgs()).
						setTextView(R.id.shop_page_item_price, "￥" + String.valueOf(bean.getPrice())).
						setTextView(R.id.shop_page_item_sale, "已售：" + String.valueOf(bean.getSalesVolume())).
						setTextView(R.id.shop_page_item_seller, bean.getS_name());

				boolean check = bean.isSelected();
				viewHolder.setImgView(R.id.shop_page_item_check, check ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
			}
		};

		//  设置adapter
		mRefreshListView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
		// Ends the pull-to-refresh animation if a pull started this load.
		mRefreshListView.onRefreshComplete();

	}

	/**
	 * Sums prices of selected items and formats up to two decimals with no trailing zeros, e.g.
	 * 12.5 and 30 give "42.5", 10 and 20 give "30".
	 */
	private String calculatePrice() {
		float total = 0;
		//  遍历计价判定
		for (int i = 0; i < dataList.size(); i++) {
			ShopCoursePojo shopGoods = dataList.get(i);
			//  判定是否已选,加载价格
			if (shopGoods.isSelected())
				total += shopGoods.getPrice();
		}

		//  返回总计价格
		DecimalFormat df = new DecimalFormat("#.##");

		return df.format(total);
	}

	private int calculateChoose() {
		int total = 0;

		for (int i = 0; i < dataList.size(); i++) {
			ShopCoursePojo shopGoods = dataList.get(i);
			if (shopGoods.isSelected()) total++;
		}
		return total;
	}

	private List<ShopCoursePojo> getSelectList() {
		List<ShopCoursePojo> list = new ArrayList<ShopCoursePojo>();
		for (int i = 0; i < dataList.size(); i++) {
			ShopCoursePojo shopGoods = dataList.get(i);
			if (shopGoods.isSelected()) list.add(shopGoods);
		}
		return list;
	}

	/**
	 * 网络回调区域
	 */
	protected HCallback.HCacheCallback listGoodCallBack = new CRes.HResCallback<ListShopCoursePojo>(ListShopCoursePojo.class) {

		@Override
		public void onExecErr(CBase c, Throwable e) {
			dismissLoadingDialog();
			showToast("连接网络失败");
		}

		@Override
		public void onError(CBase c, CRes<ListShopCoursePojo> cache, Throwable err) throws Exception {
			Log.i("ALI", err.getMessage());
			dismissLoadingDialog();
		}

		@Override
		public void onSuccess(CBase c, HResp res, CRes<ListShopCoursePojo> data) throws Exception {
			//	刷新后保留当前商品的选择状态
			for (int i = 0; i < dataList.size(); i++) {
				// Copies each old item's selection onto the new item with the same id, so a
				// refresh or search keeps earlier choices that are still listed.
				for (int y = 0; y < data.data.getList().size(); y++) {
					if (dataList.get(i).getId() == data.data.getList().get(y).getId())
						data.data.getList().get(y).setSelected(dataList.get(i).isSelected());
				}
			}

			// Old items are dropped here, so selections not carried over above are lost.
			dataList = data.data.getList();

			dismissLoadingDialog();

            //  更新adapter
			refreshAdapter();
		}
	};

	/**
	 * Handles a next-page result by adding rows to the existing list; errors are ignored.
	 */
	protected HCallback.HCacheCallback loadMoreGoodCallBack = new CRes.HResCallback<ListShopCoursePojo>(ListShopCoursePojo.class) {

		@Override
		public void onError(CBase c, CRes<ListShopCoursePojo> cache, Throwable err) throws Exception {
		}

		@Override
		public void onSuccess(CBase c, HResp res, CRes<ListShopCoursePojo> data) throws Exception {

			// Adds to dataList in place without the selection carry-over or adapter rebuild of
			// listGoodCallBack.
			for (int i = 0; i < data.data.getList().size(); i++) dataList.add(data.data.getList().get(i));
			listAdapter.notifyDataSetChanged();
			mRefreshListView.onRefreshComplete();
		}
	};

	/**
	 * Third step of the purchase: reads the server's JSON and, on code "0", hands its data string
	 * to the Alipay SDK.
	 */
	protected HCallback.HCacheCallback getSignCallBack = new HCallback.HCacheCallback() {

		@Override
		public void onExecErr(CBase c, Throwable e) {
			super.onExecErr(c, e);
			dismissLoadingDialog();
			isPaying = false;
			showToast("连接网络失败");
		}

		@Override
		public void onError(CBase c, String cache, Throwable err) throws Exception {
			Log.i(LOG_TAG, err.getMessage());
			dismissLoadingDialog();
			isPaying = false;
			showToast("获取支付宝签名失败");
		}

		@Override
		public void onSuccess(CBase c, HResp res, String data) throws Exception {
			dismissLoadingDialog();
			JSONObject resultObj = new JSONObject(data);
			// Any code other than "0" shows the server's msg and ends the pay chain.
			if (!resultObj.get("code").toString().equals("0")) {
				showToast(resultObj.get("msg").toString());
				isPaying = false;
			} else {
				String orderInfo = resultObj.get("data").toString();

				Log.i("ALIPAY", orderInfo);
				final String forderInfo = orderInfo;
				// PayTask.pay blocks until the payment UI closes, so it runs on its own thread and
				// posts the result string to mHandler.
				Runnable payRunnable = new Runnable() {

					@Override
					public void run() {
						// 构造PayTask 对象
						PayTask alipay = new PayTask(ShopActivity.this);
						// 调用支付接口，获取支付结果
						String result = alipay.pay(forderInfo);

						// 支付宝支付回调
						Message msg = new Message();
						msg.what = SDK_PAY_FLAG;
						msg.obj = result;
						mHandler.sendMessage(msg);
					}
				};
				// 必须异步调用
				Thread payThread = new Thread(payRunnable);
				payThread.start();


			}
		}
	};

	/**
	 * Second step of the purchase: parses the order reply and, on code 0, asks for an Alipay
	 * signature for the returned order data.
	 */
	protected HCallback.HCacheCallback makeOrderCallBack = new HCallback.HCacheCallback() {

		@Override
		public void onExecErr(CBase c, Throwable e) {
			super.onExecErr(c, e);
			dismissLoadingDialog();
			isPaying = false;
			showToast("连接网络失败");
		}

		@Override
		public void onError(CBase c, String cache, Throwable err) throws Exception {

		Log.i(LOG_TAG, err.getMessage());
			dismissLoadingDialog();
			isPaying = false;
			showToast("下单失败");
		}

		@Override
		public void onSuccess(CBase c, HResp res, String data) throws Exception {
			Log.i(LOG_TAG, res.getCode() + "");
			Log.i(LOG_TAG, data);

			Gson gson = new Gson();
			Type type = new TypeToken<MakeOrderCallBackPojo>() {
			}.getType();
			MakeOrderCallBackPojo mobp = gson.fromJson(data, type);
			// A non-zero code ends the chain here with the server message; otherwise the dialog
			// stays up until getSignCallBack.
			if (mobp.getCode() != 0) {
				dismissLoadingDialog();
				isPaying = false;
				showToast(mobp.getMsg());
			} else {
				//  获取支付宝签名
				H.doGet(Config.AliPayRSASign(mobp.getData(), ""), getSignCallBack);
			}

		}
	};


	/**
	 * 获取商户自定义的订单号
	 */
	public String getOutTradeNo() {
		// Builds an order number from ten digits of month, day and time followed by the decimal
		// text of a random int, which may start with a minus sign.
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
		Date date = new Date();
		String key = format.format(date);

		Random r = new Random();
		key = key + r.nextInt();
		// Keeps the first 15 characters: the ten time digits plus the first five characters of the
		// random part.
		key = key.substring(0, 15);
		return key;
	}

}
