/*
 * Feeds a topic's image grid: each cell's height is set so that three cells, plus fixed margins,
 * fill the screen width, and each position gets a drawable chosen by position alone. A list of
 * exactly four entries is reshaped in the constructor into five, with a zero at index 2, and this
 * mode picks a separate set of drawables.
 */
package com.dy.prta.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dy.prta.R;

import java.util.List;

public class FriendTopicImagesAdapter extends BaseAdapter 
{
	private Context context;
	private List<Integer> images;
	private ViewHolder viewHolder;
	private int imageSize;
	/**
	 * Set only in the constructor; refresh does not recompute it.
	 */
	private boolean isFourImages;
	
	public FriendTopicImagesAdapter(Context context, List<Integer> images) 
	{
		super();
		this.context = context;
		this.images = images;
		
		// Works on the caller's list in place: [a, b, c, d] becomes [a, b, 0, c, d].
		if(images.size() == 4)
		{
			isFourImages = true;
			
			Integer temp = images.get(2);
			Integer temp1 = images.get(3);
			images.set(2, 0);
			images.set(3, temp);
			images.add(temp1);
		}
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int distanceDP = context.getResources().getDimensionPixelSize(R.dimen.margin_1_dp);
		int distanceDP_80 = distanceDP*80;
		int distanceDP_2 = distanceDP*3;
		// With d = margin_1_dp in pixels, distanceDP_2 holds 3d, so size = (width − 6d − 80d) / 3;
		// for a width of 1080 and d = 3, (1080 − 18 − 240) / 3 = 274.
		this.imageSize = (dm.widthPixels-distanceDP_2*2-distanceDP_80)/3;
	}
	@Override
	public int getCount() 
	{
		return images.size();
	}
	@Override
	public Object getItem(int position) 
	{
		return images.get(position);
	}
	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		if(convertView != null)
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		else
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.friend_image_grid_item, null);
			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.friend_image_grid_item_img);
			
			// Done only at inflation since every cell has the same size.
			initializeImageSize();
			convertView.setTag(viewHolder);
		}
		
		// Four-image mode covers positions 0–4 and the other mode 0–5; any higher position keeps
		// the drawable the recycled view already had.
		if(isFourImages)
		{
			if(position == 2)
			{
				viewHolder.imageView.setImageResource(R.drawable.ic_test_3);
			}
			else if(position == 0)
			{
				viewHolder.imageView.setImageResource(R.drawable.ic_test_2);
			}
			else if(position == 1)
			{
				viewHolder.imageView.setImageResource(R.drawable.shop7);
			}
			else if(position == 3)
			{
				viewHolder.imageView.setImageResource(R.drawable.ic_test_1);
			}

			else if(position == 4)
			{
				viewHolder.imageView.setImageResource(R.drawable.shop9);
			}
		}
		else
		{
			if(position == 0)
			{
				viewHolder.imageView.setImageResource(R.drawable.ic_test_2);
			}
			else if(position == 1)
			{
				viewHolder.imageView.setImageResource(R.drawable.shop7);
			}
			else if(position == 2)
			{
				viewHolder.imageView.setImageResource(R.drawable.ic_test_1);
			}
			else if(position == 3)
			{
				viewHolder.imageView.setImageResource(R.drawable.shop9);
			}

			else if(position == 4)
			{
				viewHolder.imageView.setImageResource(R.drawable.shop5);
			}
			else if(position == 5)
			{
				viewHolder.imageView.setImageResource(R.drawable.shop4);
			}
		}
		

		return convertView;
	}
	/**
	 * Sets only the height; the width is left to the grid.
	 */
	private void initializeImageSize() 
	{
		// Set height
        ViewGroup.LayoutParams lp = viewHolder.imageView.getLayoutParams(); 
        lp.height = imageSize;
        viewHolder.imageView.setLayoutParams(lp); 
	}
	/**
	 * A new list is used as given, without the four-image reshaping.
	 */
	public void refresh(List<Integer> images) 
	{
		if(images == null)
		{
			this.images.clear();
		}
		else
		{
			this.images = images;
		}
		notifyDataSetChanged();
	}
	
	static class ViewHolder
	{
		ImageView imageView;
	}
}
