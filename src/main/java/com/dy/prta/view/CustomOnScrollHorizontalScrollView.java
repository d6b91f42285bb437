/*
 * Forwards every scroll-position change of this HorizontalScrollView to one registered listener
 * after the framework has handled it. The listener gets this view plus the new and old offsets, so
 * several scroll views can share one listener and still tell which view moved.
 */
package com.dy.prta.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * 横向滚动时通知监听者的HorizontalScrollView
 */
public class CustomOnScrollHorizontalScrollView extends HorizontalScrollView {

	/**
	 * Only one listener is kept: setting another replaces it, and null stops the notifications.
	 */
	private OnScrollListener onScrollListener;

	public CustomOnScrollHorizontalScrollView(Context context) {
		super(context);
	}

	public CustomOnScrollHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomOnScrollHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The base class runs first, so the listener sees a scroll that has already been applied.
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener != null) {
			onScrollListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	public interface OnScrollListener {
		void onScrollChanged(CustomOnScrollHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
	}
}
