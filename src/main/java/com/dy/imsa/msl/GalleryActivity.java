/*
 * Full-screen image viewer. onCreate reads file paths and an optional start index from the intent,
 * and initViewPager attaches an adapter that builds one page per path. Each page gets its image
 * from loadImage, which tries the ImageLoader memory cache before decoding the file scaled to the
 * screen, and shows a fallback drawable when that fails. A tap on a page closes the activity, and
 * the page listener keeps mIndexNow and the "n/total" counter in step with the pager.
 */
package com.dy.imsa.msl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dy.imsa.R;
import com.dy.imsa.view.TouchImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends FragmentActivity {
	/**
	 * Intent extra keys: IMG_PATHS is a String ArrayList of file paths, and IMG_INDEX is the int
	 * page to open first.
	 */
	public static final String IMG_INDEX = "mImgIndex";
	public static final String IMG_PATHS = "mImgPaths";

	private Drawable mDefaultDrawable;

	private ViewPager mPager;
	private TextView mPages;

	private List<String> images;

	private ImageLoader mImageLoader;

	private int maxWidth;
	private int maxHeight;

	private int mIndexNow = 0;

	private int touchSlop;

	/**
	 * Shared between the down and up events of the touch listener to measure how far the finger
	 * moved.
	 */
	private int downX, downY, upX, upY;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msl_chat_gallery_list);

		mPager = (ViewPager) findViewById(R.id.msl_chat_gallery_view_pager);
		mPages = (TextView) findViewById(R.id.msl_chat_gallery_pages);

		images = this.getIntent().getStringArrayListExtra(IMG_PATHS);
		// With no paths there is nothing to show, so the activity closes at once and initViewPager
		// never runs.
		if (images == null || images.size() <= 0) {
			this.finish();
			return;
		}

		int index = this.getIntent().getIntExtra(IMG_INDEX, 0);
		// Indexes out of range fall back to 0: with 3 images, index 5 or -1 opens the first page
		// and index 2 opens the third.
		if (index > 0 && index < images.size()) {
			mIndexNow = index;
		}

		initViewPager();
	}

	public void initViewPager() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		maxWidth = dm.widthPixels;
		maxHeight = dm.heightPixels;
		mImageLoader = ImageLoader.getInstance();
		// The largest drift, in pixels, that a touch can have and still count as a tap.
		touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
		mDefaultDrawable = getResources().getDrawable(R.drawable.msl_chat_image_fail);
		mPager.setAdapter(new PhotoPagerAdapter(this, images));
		mPager.setCurrentItem(mIndexNow);
		// The counter is 1-based, so page 0 of 3 shows 1/3.
		mPages.setText((mIndexNow + 1) + "/" + images.size());

		ViewPager.OnPageChangeListener onPageChange = new MyOnPageChangeListener();
		mPager.setOnPageChangeListener(onPageChange);
	}

	private View.OnClickListener mOnPhotoClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View paramView) {
			GalleryActivity.this.finish();
		}
	};

	// 抬起时移动距离不超过 touchSlop 视为点击
	private View.OnTouchListener mOnPhotoTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every event except an up that moved further than touchSlop is reported as handled.
			// With a slop of 16, down at (100,200) and up at (110,205) moves 10 and 5, so
			// performClick runs and the activity finishes; up at (150,205) returns false instead.
			boolean tag = true;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				downX = (int) event.getX();
				downY = (int) event.getY();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				upX = (int) event.getX();
				upY = (int) event.getY();
				if (Math.abs(upX - downX) <= touchSlop && Math.abs(upY - downY) <= touchSlop) {
					v.performClick();
				} else {
					tag = false;
				}
			}
			return tag;
		}
	};

	/**
	 * ViewPager侧滑及如何回调的方法
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int arg0) {
			mIndexNow = arg0;
			mPages.setText((mIndexNow + 1) + "/" + images.size());
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	class PhotoPagerAdapter extends PagerAdapter {
		private List<String> paths = new ArrayList<String>();
		private LayoutInflater mLayoutInflater;

		public PhotoPagerAdapter(Context mContext, List<String> paths) {
			this.paths = paths;
			this.mLayoutInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return paths.size();
		}

		@SuppressLint({
				"ClickableViewAccessibility", "InflateParams"
		})
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page inflates a fresh item view and loads its image on the calling thread;
			// destroyItem removes the view again.
			View view = mLayoutInflater.inflate(R.layout.msl_chat_gallery_photo_pager_item, null);

			TouchImageView touchIv = (TouchImageView) view.findViewById(R.id.msl_chat_photo_pager_iv);
			ImageLoader.BitmapData bitmapData = loadImage(paths.get(position));
			// A null result covers a null path, a missing file or a failed decode, and each of
			// these shows mDefaultDrawable.
			if (bitmapData == null || bitmapData.getBitmap() == null) {
				touchIv.setImageDrawable(mDefaultDrawable);
			} else {
				touchIv.setImageBitmap(bitmapData.getBitmap());
			}
			view.setOnClickListener(mOnPhotoClickListener);
			touchIv.setOnClickListener(mOnPhotoClickListener);
			touchIv.setOnTouchListener(mOnPhotoTouchListener);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View paramView, Object paramObject) {
			// instantiateItem returns the page view itself as its key, so comparing by identity is
			// enough.
			return paramView == paramObject;
		}
	}

	/**
	 * A cache hit returns at once. Otherwise an existing file is decoded with the screen width and
	 * height as bounds and cached only when a bitmap came out, so a failed path is tried again the
	 * next time its page is built.
	 */
	private ImageLoader.BitmapData loadImage(final String path) {
		ImageLoader.BitmapData bitmapData = null;

		if (path != null) {
			bitmapData = mImageLoader.getBitmapFromMemoryCache(path);
			if (bitmapData != null) {
				return bitmapData;
			}
			File file = new File(path);
			if (file.exists()) {
				bitmapData = ImageLoader.decodeSampledBitmapFromPath(path, maxWidth, maxHeight);
				if (bitmapData != null && bitmapData.getBitmap() != null) {
					mImageLoader.addBitmapToMemoryCache(path, bitmapData);
				} else {
					bitmapData = null;
				}
			}
		}
		return bitmapData;
	}
}
