/*
 * Holds the data list, the context and the row layout. getView asks ViewHolder.get for a row,
 * passing convertView for reuse. It then has the subclass fill that row through convertView with
 * the position's bean, and returns the holder's view.
 */
package com.dy.prta.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over a list of beans whose rows are one layout bound through ViewHolder; a subclass
 * fills a row in convertView.
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
	protected List<T> datas;
	protected Context context;
	protected int layoutId;

	public CommonAdapter(List<T> datas, Context context, int layoutId) {
		this.datas = datas;
		this.context = context;
		this.layoutId = layoutId;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no row is requested and getView never reaches getItem.
		return datas == null ? 0 : datas.size();
	}

	@Override
	public T getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = ViewHolder.get(context, layoutId, position, convertView, parent);
		convertView(viewHolder, getItem(position));
		return viewHolder.getContentView();
	}

	public abstract void convertView(ViewHolder viewHolder, T bean);
}
