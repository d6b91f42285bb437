/*
 * Lists files in a list view, with each row showing a file's name and its last-modified time in
 * yyyy-MM-dd HH:mm:ss form. Rows are reused through a ViewHolder kept in the view tag. refresh
 * replaces the list, or clears the current one on null, before redrawing.
 */
package com.dy.prta.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dy.prta.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CheckLogAdapter extends BaseAdapter{

	List<File> fileList;
	Context mContext;
	
	public CheckLogAdapter(Context context,List<File> fileList){
		mContext = context;
		this.fileList = fileList;
	}
	
	@Override
	public int getCount() {
		return fileList.size();
	}

	@Override
	public Object getItem(int position) {
		return fileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("SimpleDateFormat") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mVH;
		// Only new rows are inflated and tagged with their holder; recycled rows give it back
		// through getTag.
		if(convertView == null){
			mVH = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.check_log_item, null);
			mVH.mFileName = (TextView) convertView.findViewById(R.id.check_log_item_file_name);
			mVH.mFileDate = (TextView) convertView.findViewById(R.id.check_log_item_file_date);
			convertView.setTag(mVH);
		}else{
			mVH = (ViewHolder) convertView.getTag();
		}
		mVH.mFileName.setText(fileList.get(position).getName());
		
		// lastModified gives milliseconds since the epoch, or 0 when the file is missing or cannot
		// be read, and 0 formats as the epoch.
		Date date=new Date(fileList.get(position).lastModified());
		// A formatter is built for each row, using the device's default locale and time zone.
		DateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mVH.mFileDate.setText(format.format(date));
		
		return convertView;
	}
	
	static class ViewHolder{
		TextView mFileName;
		TextView mFileDate;
	}

	//刷新Adapter
	public void refresh(List<File> fileList){
		if(fileList == null){
			this.fileList.clear();
		}else{
			this.fileList = fileList;
		}
		notifyDataSetChanged();
	}
	
}
