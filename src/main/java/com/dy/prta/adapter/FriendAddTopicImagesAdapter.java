/*
 * Shows picked image URIs as a grid of thumbnails. The constructor works out one cell size from
 * the screen width, new cells get that height, and each bind decodes a bitmap from its URI, scaled
 * to that size by BitmapCompressTools. Cells are reused through a ViewHolder in the view tag, and
 * refresh swaps or clears the URI list and then redraws.
 */
package com.dy.prta.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dy.prta.R;
import com.dy.prta.util.BitmapCompressTools;

import java.util.List;

public class FriendAddTopicImagesAdapter extends BaseAdapter{

	private List<Uri> addImages;
	private Context context;
	private int imageSize;
	private ViewHolder viewHolder;

	public FriendAddTopicImagesAdapter(Context context,List<Uri> addImages) {
		this.context = context;
		this.addImages = addImages;
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int margin1Dp = context.getResources().getDimensionPixelSize(R.dimen.margin_1_dp);
		// Cell size is the screen width minus 20 margin units and another 9, shared across three
		// columns, e.g. 1080 px with a 3 px unit gives (1080 − 60 − 27) / 3 = 331.
		imageSize = (dm.widthPixels-margin1Dp*20-margin1Dp*3*3)/3;
	}

	@Override
	public int getCount() {
		return addImages.size();
	}

	@Override
	public Object getItem(int position) {
		return addImages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.friend_image_grid_item, null);
			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.friend_image_grid_item_img);
			
			// Must run after viewHolder.imageView is set, since it reads that shared field; only
			// new cells are resized, and recycled cells keep the height they were given.
			initializeImageSize();

			// 解析缓存
			convertView.setTag(viewHolder);
		}
		
		// A bitmap is decoded on every bind, recycled cells included; if decoding throws, the cell
		// keeps the bitmap it already showed.
		try{			
			//解析图片
			Bitmap bitmap = BitmapCompressTools.decodeSampledBitmapFromUri(context.getContentResolver(), 
					addImages.get(position), imageSize, imageSize);
			viewHolder.imageView.setImageBitmap(bitmap);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return convertView;
	}

	/**
	 * Sets only the height of the current holder's image to imageSize, leaving the width to the
	 * layout. The logged width is the measured one, which is 0 before the view has been measured.
	 */
	private void initializeImageSize() {
		ViewGroup.LayoutParams lp = viewHolder.imageView.getLayoutParams();
		lp.height = imageSize;
		System.out.println("x : " + viewHolder.imageView.getMeasuredWidth()
				+ ", y : " + lp.height);
		viewHolder.imageView.setLayoutParams(lp);
	}

	static class ViewHolder {
		ImageView imageView;
	}

	//刷新Adapter
	public void refresh(List<Uri> addImages){
		if(addImages == null){
			this.addImages.clear();
		}else{
			this.addImages = addImages;
		}
		notifyDataSetChanged();
	}
}
