/*
 * Feeds a list view with one chat row per entry in the message list, reusing rows through a
 * ViewHolder stored in each view's tag. Portraits get rounded corners once, when a row is first
 * inflated. The name and portrait URL shown depend only on whether the position is even or odd,
 * not on the entry's value. refresh replaces the list, or clears it on null, and then redraws.
 */
package com.dy.prta.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dy.prta.R;

import java.util.List;

import org.cny.awf.view.ImageView;

public class ChatTalkAdapter extends BaseAdapter{

	/**
	 * Only the size of this list and its entries by position are read; getView does not use the
	 * values.
	 */
	private List<Integer> message;
	private int radius;
	private Context context;
	/**
	 * Holder for the row being bound; every getView call replaces it.
	 */
	private ViewHolder viewHolder;
	
	public ChatTalkAdapter(Context context ,List<Integer> message){
		this.context = context;
		this.message = message;
		radius = context.getResources().getDimensionPixelSize(R.dimen.ic_friend_portrait_others_width);
	}
	
	
	@Override
	public int getCount() {
		return message.size();
	}

	@Override
	public Object getItem(int position) {
		return message.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already carries the holder set in its tag when it was inflated, so only
		// new rows pay for inflation and view lookups.
		if(convertView != null){
			viewHolder = (ViewHolder) convertView.getTag();
		}else{
			convertView = LayoutInflater.from(context).inflate(
						R.layout.chat_page_item, null);
			
			viewHolder = new ViewHolder();
			viewHolder.mImageView = (org.cny.awf.view.ImageView) convertView.findViewById(R.id.chat_person_item_portrait_others);
			viewHolder.mUsername = (TextView) convertView.findViewById(R.id.chat_person_item_portrait_others_name);
			viewHolder.mContent = (TextView) convertView.findViewById(R.id.chat_person_item_portrait_others_content);
			viewHolder.mTime = (TextView) convertView.findViewById(R.id.chat_person_item_portrait_others_time);
			viewHolder.mCount = (TextView) convertView.findViewById(R.id.chat_person_item_portrait_others_count);
			
			viewHolder.mImageView.setRoundCorner(radius);
			// 解析缓存
			convertView.setTag(viewHolder);
		}
		
		String url;
		// Even positions get the first name and URL and odd positions the second, so positions 0
		// and 2 match, as do 1 and 3.
		if((position%2) ==0 ){
			url = "http://www.qqzhi.com/uploadpic/2014-05-06/130044907.jpg";
			viewHolder.mUsername.setText("李大强");
		}else{
			url = "http://www.jf258.com/uploads/2013-08-11/065350464.jpg";
			viewHolder.mUsername.setText("李小明");
		}
		viewHolder.mImageView.setUrl(url);
		return convertView;
	}

	//刷新Adapter
	public void refresh(List<Integer> message){
		// On null, the current list is cleared in place; otherwise the new list is held as given.
		// Either way the view then redraws.
		if(message == null){
			this.message.clear();
		}else{
			this.message = message;
		}
		notifyDataSetChanged();
	}
	
	static class ViewHolder{
		org.cny.awf.view.ImageView mImageView;
		TextView mUsername;
		TextView mContent;
		TextView mTime;
		TextView mCount;
	}
}
