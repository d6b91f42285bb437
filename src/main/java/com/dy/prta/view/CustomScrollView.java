package com.dy.prta.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 纵向滚动的ScrollView，横向为主的拖动不拦截，交给内部的横向滚动课程表，使课程表可以两个方向滚动
 */
public class CustomScrollView extends ScrollView {

	private CustomOnScrollHorizontalScrollView horizontalCourseScrollView;
	private float downX;
	private float downY;

	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setHorizontalCourseScrollView(CustomOnScrollHorizontalScrollView horizontalCourseScrollView) {
		this.horizontalCourseScrollView = horizontalCourseScrollView;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Keeps where the gesture started, so each later move is judged by its whole displacement
		// from that point and not by the last step alone.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && horizontalCourseScrollView != null
				&& Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
			// 横向为主的拖动留给课程表的HorizontalScrollView
			return false;
		}
		// Every other case, including any drag while no course view is set, falls back to
		// ScrollView, which intercepts once the drag is mostly vertical.
		return super.onInterceptTouchEvent(ev);
	}
}
