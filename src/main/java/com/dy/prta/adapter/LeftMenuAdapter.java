/*
 * Drives the side menu list: each row shows an icon and a label from its map, read under the keys
 * "icon" (a resource id) and "text". The first row also shows the signed-in user, using the
 * "realName" attribute when present and the user id otherwise.
 */
package com.dy.prta.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dy.prta.R;
import com.dy.sso.bean.SsoDataUsrAttrs;
import com.dy.sso.util.Dysso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LeftMenuAdapter extends BaseAdapter {
	private List<Map<String, Object>> dataList = new ArrayList<Map<String,Object>>();
	private Context context;
	private ViewHolder viewHolder;
	
	public LeftMenuAdapter(Context context, List<Map<String, Object>> dataList) {
		super();
		this.context = context;
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView != null)
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		else
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.left_menu_item, null);
			viewHolder = new ViewHolder();
			viewHolder.iconIV = (ImageView) convertView.findViewById(R.id.menu_item_icon);
			viewHolder.textTV = (TextView) convertView.findViewById(R.id.menu_item_text);
			// The same line also looks up the name layout, which only row 0 makes visible.
			viewHolder.numberTV = (TextView) convertView.findViewById(R.id.left_menu_number);			viewHolder.nameLayout = (LinearLayout) convertView.findViewById(R.id.left_menu_name_layout);
			convertView.setTag(viewHolder);
		}
		// Session state is read at bind time, so calling refresh after sign-in updates this row.
		// With no valid session, nameLayout's visibility is left unchanged.
		if(position == 0)
		{
			Dysso sso = Dysso.createInstance(context);
			if(sso.isSessionValid())
			{
				viewHolder.nameLayout.setVisibility(View.VISIBLE);
				// The user id is shown first and is replaced if a "realName" attribute exists.
				viewHolder.numberTV.setText(Dysso.getUsrDataObj().getUsr());
				for(SsoDataUsrAttrs attr : Dysso.getUsrDataObj().getAttrs())
				{
					if(attr.getA_key().equals("realName"))
					{
						viewHolder.numberTV.setText(attr.getS_val());		
						break;
					}
				}
			}
		}
		// A missing "icon" entry fails on unboxing, and a value of the wrong type throws
		// ClassCastException.
		viewHolder.iconIV.setBackgroundResource((Integer) dataList.get(position).get("icon"));	
		viewHolder.textTV.setText((String)dataList.get(position).get("text"));
		return convertView;
	}
	
	static class ViewHolder
	{
		View headerView;
		ImageView iconIV;
		TextView textTV;
		TextView numberTV;
		LinearLayout nameLayout;
	}

	public void refresh() {
		notifyDataSetChanged();
	}
}
