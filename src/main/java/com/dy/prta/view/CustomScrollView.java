package com.dy.prta.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 纵向滚动的ScrollView，把触摸事件也交给内部的横向滚动课程表，使课程表可以同时两个方向滚动
 */
public class CustomScrollView extends ScrollView {

	private CustomOnScrollHorizontalScrollView horizontalCourseScrollView;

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
	public boolean onTouchEvent(MotionEvent ev) {
		// 纵向拖动被本View拦截后，横向的课程表仍跟随手指
		if (horizontalCourseScrollView != null) {
			horizontalCourseScrollView.onTouchEvent(ev);
		}
		return super.onTouchEvent(ev);
	}
}
