/*
 * Inflates the shared order-list layout once and reuses it, detaching it from its previous parent
 * whenever the view is recreated. It starts no request and sets no adapter, so the list shows no
 * rows. On first creation, orders gets two zero entries.
 */
package com.dy.prta.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dy.prta.R;
import com.dy.prta.adapter.ShopMyOrdersAdapter;

import java.util.ArrayList;
import java.util.List;

public class ShopMyOrdersUnPayFragment extends Fragment{
	private ListView listView;
	private View mainView;
	private ShopMyOrdersAdapter shopMyOrdersAdapter = null;
	private List<Integer> orders;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(mainView==null){//表示第一次运行  
            //通过加载布局，获取mainView  
			mainView = inflater.inflate(R.layout.shop_my_orders_all_page, container, false);  
			listView = (ListView) mainView.findViewById(R.id.shop_my_orders_1_listview);
			
			// Built only on first creation, so later onCreateView calls do not add more entries.
			orders = new ArrayList<Integer>();
			orders.add(0);
			orders.add(0);
			
        }else{
            // The cached view must leave its old container first, because a View can have only one
            // parent.
            ViewGroup parent=(ViewGroup) mainView.getParent();  
            if(parent!=null){  
                parent.removeView(mainView);  
            }  
             
        } 

		return mainView;
	}
}
