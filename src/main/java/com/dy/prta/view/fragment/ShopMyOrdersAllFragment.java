/*
 * Fetches an order list over HTTP for the status given at construction and shows it in a ListView.
 * onCreateView inflates the layout once and keeps it, and on every call runs initData. initData
 * sends a GET to Config.OrderListURL(Status) with orderListCallBack. On success that callback
 * builds a fresh ShopMyOrdersAdapter from the returned orders and the stored page. Errors, whether
 * raised while starting the request or reported by the callback, show the same network toast.
 */
package com.dy.prta.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.dy.prta.R;
import com.dy.prta.adapter.ShopMyOrdersAdapter;
import com.dy.prta.config.Config;
import com.dy.prta.pojo.OrderCallBackPojo;

import org.cny.awf.net.http.CBase;
import org.cny.awf.net.http.H;
import org.cny.awf.net.http.HCallback;
import org.cny.awf.net.http.HResp;
import org.cny.awf.net.http.cres.CRes;

@SuppressLint("ValidFragment")
public class ShopMyOrdersAllFragment extends Fragment{
	private ListView listView;
	private View mainView;
	private String LOG_TAG = "ShopMyOrdersAllFragment";
	private ShopMyOrdersAdapter shopMyOrdersAdapter = null;
	public String Status;
	/**
	 * page is not read here except to be handed to each new ShopMyOrdersAdapter.
	 */
	public int page;
	public Activity activity = getActivity();
	public ShopMyOrdersAllFragment() {
		super();
	}
	
	/**
	 * Status is what initData puts into the request URL; the no-argument constructor leaves Status
	 * null and page 0.
	 */
	public ShopMyOrdersAllFragment(String Status, int page) {
		super();
		this.Status = Status;
		this.page = page;
		Log.i(LOG_TAG, Status);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept in mainView and reused on later calls, so list state survives
		// the view being recreated.
		if(mainView==null){//表示第一次运行  
            //通过加载布局，获取mainView  
			mainView = inflater.inflate(R.layout.shop_my_orders_all_page, container, false);  
			listView = (ListView) mainView.findViewById(R.id.shop_my_orders_1_listview);
			initData();
			
        }else{
            // A View can have only one parent, so the cached view is detached from its old
            // container before it is returned and attached again.
            ViewGroup parent=(ViewGroup) mainView.getParent();  
            if(parent!=null){  
                parent.removeView(mainView);  
            }  
            // Runs in both branches, so the order list is requested again each time the view is
            // created.
            initData();  
        } 
		return mainView;
	}
	
	/**
	 * Passing OrderCallBackPojo.class lets CRes parse the response body into that type before
	 * onSuccess runs.
	 */
	protected HCallback.HCacheCallback orderListCallBack = new CRes.HResCallback<OrderCallBackPojo>(OrderCallBackPojo.class) {
		@Override
		public void onError(CBase c, CRes<OrderCallBackPojo> cache, Throwable err)
				throws Exception {
			Log.i(LOG_TAG, err.getMessage());
			showToast("请求订单列表错误,请检查网络");
		}
		@Override
		public void onSuccess(CBase c, HResp res, CRes<OrderCallBackPojo> data)
				throws Exception {
			// The inner getData() is the order list inside the response wrapper; an empty list
			// leaves any adapter from an earlier request on listView, so the old rows stay
			// visible.
			if(!data.getData().getData().isEmpty()){
				
				shopMyOrdersAdapter = new ShopMyOrdersAdapter(ShopMyOrdersAllFragment.this.getActivity(), data.getData().getData(), page);
		        listView.setAdapter(shopMyOrdersAdapter);
			}
		}	
		
	};
	public void initData(){
        try {
        	// Exceptions thrown while starting the request land in the catch below and show the
        	// same toast that onError shows.
        	H.doGet(Config.OrderListURL(Status), orderListCallBack);
		} catch (Exception e) {
			e.printStackTrace();
			showToast("请求订单列表错误,请检查网络");
		}
	}
	
	
	public void showToast(String msg) {
		Toast.makeText(getActivity(), msg,
				Toast.LENGTH_SHORT).show();
	}
}
