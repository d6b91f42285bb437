/*
 * Generic row holder: it inflates a layout once, stores itself as the root view's tag and caches
 * child views by resource id so that repeated lookups skip findViewById. Callers get a holder
 * through get() with the recycled view, chain the setters and return getContentView() as the row.
 */
package com.dy.prta.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
	private SparseArray<View> mViews;
	private View contentView;
	private int mPosition;
	private LayoutInflater mInflater;
	public ViewHolder(Context context, int position, int layoutId,
			ViewGroup viewGroup) {
		this.mViews = new SparseArray<View>();
		this.mPosition = position;
		this.mInflater = LayoutInflater.from(context);
		contentView = mInflater
				.inflate(layoutId, viewGroup, false);
		//设置tag之后才能进行其他的操作
		contentView.setTag(this);
	}

	public static ViewHolder get(Context context, int layoutId,int pos,
			View contentView, ViewGroup viewGroup) {
		// A null view means inflating a new row; otherwise the tag is cast back, so the view must
		// come from this class or the cast fails.
		if (contentView == null) {
			return new ViewHolder(context, pos, layoutId,viewGroup);
		}
		ViewHolder viewHolder = (ViewHolder) contentView.getTag();
		viewHolder.mPosition = pos;
		return viewHolder;
	}

	/**
	 * A miss falls back to findViewById and caches the result, so later calls with the same id
	 * come from the SparseArray.
	 */
	public View getView(int resId) {
		View view = mViews.get(resId);
		if (view == null) {
			view = contentView.findViewById(resId);
			mViews.put(resId, view);
		}
		return view;
	}
	public ViewHolder setTextView(int resId, String text){
		TextView textView = (TextView) getView(resId);
		textView.setText(text);
		return this;
	}
	/**
	 * Sets the background, not the image source, so the drawable is stretched to the view's
	 * bounds.
	 */
	public ViewHolder setImgView(int resId , int drawableId){
		ImageView imageView = (ImageView) getView(resId);
		imageView.setBackgroundResource(drawableId);
		return this;
	}

	public ViewHolder setUrlImgView(int resId , String path){
		// The view must be the library's ImageView, not android.widget.ImageView, or the cast
		// throws.
		org.cny.awf.view.ImageView imageView = (org.cny.awf.view.ImageView) getView(resId);
		imageView.setUrl(path);
		return this;
	}
	/**
	 * Wraps the no-argument callback in a click listener, replacing any listener already set on
	 * that view.
	 */
	public ViewHolder setViewOnclickListener(int resId , final IViewOnclickListener listener){
		View view = getView(resId);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onClick();
			}
		});
		return this;
	}

	public View getContentView(){
		return contentView;
	}
	public interface IViewOnclickListener{
		public void onClick();
	}

}
