/*
 * ViewDragHelper drags the surface horizontally between 0 and minus the drag view's width. Each
 * move records the surface's left in offset and places the drag view flush against the surface's
 * right edge. On release the surface settles fully open or fully closed, animated through
 * computeScroll. onLayout reapplies offset, so an open surface stays open after a relayout.
 */
package com.dy.imsa.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Its last child is the surface; swiping the surface toward the left edge reveals the view given
 * to addDrag, which sits to the right of the surface.
 */
public class SwipeLayout extends FrameLayout {
	public enum DragEdge {
		Right
	}

	private View dragView;
	/**
	 * The surface's left as last reported by the helper, in the range from minus the drag view's
	 * width to 0.
	 */
	private int offset;
	private ViewDragHelper helper;

	public SwipeLayout(Context c) {
		this(c, null);
	}

	public SwipeLayout(Context c, AttributeSet a) {
		this(c, a, 0);
	}

	public SwipeLayout(Context c, AttributeSet a, int s) {
		super(c, a, s);
		helper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
			@Override
			public boolean tryCaptureView(View child, int pointerId) {
				// Nothing can be dragged until addDrag has set a view.
				return dragView != null && child == surface();
			}

			@Override
			public int getViewHorizontalDragRange(View child) {
				return dragView.getWidth();
			}

			@Override
			public int clampViewPositionHorizontal(View child, int left, int dx) {
				// Example with a 200-pixel drag view: left -250 becomes -200, and left 30 becomes
				// 0.
				return Math.max(-dragView.getWidth(), Math.min(0, left));
			}

			@Override
			public void onViewPositionChanged(View changed, int left, int top, int dx, int dy) {
				offset = left;
				layoutDrag();
			}

			@Override
			public void onViewReleased(View child, float xvel, float yvel) {
				int w = dragView.getWidth();
				// Any leftward fling opens the surface and any rightward fling closes it. With no
				// velocity and a 200-pixel drag view, the surface opens when offset is below -100,
				// so -120 settles at -200 and -80 settles at 0.
				int target = xvel < 0 || (xvel == 0 && offset < -w / 2) ? -w : 0;
				helper.settleCapturedViewAt(target, child.getTop());
				ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
			}
		});
	}

	public void addDrag(DragEdge edge, View child) {
		dragView = child;
		requestLayout();
	}

	private View surface() {
		return getChildAt(getChildCount() - 1);
	}

	private void layoutDrag() {
		// Skipped when the drag view is itself the surface.
		if (dragView != null && dragView != surface()) {
			View s = surface();
			dragView.layout(s.getRight(), s.getTop(), s.getRight() + dragView.getMeasuredWidth(),
					s.getTop() + dragView.getMeasuredHeight());
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (getChildCount() > 0) {
			// super.onLayout puts the surface back at its rest position, and this line shifts it
			// by the saved offset.
			surface().offsetLeftAndRight(offset);
			layoutDrag();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return helper.shouldInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		helper.processTouchEvent(ev);
		// Returning true keeps the rest of the gesture's events coming to the helper.
		return true;
	}

	@Override
	public void computeScroll() {
		// True while the settle animation has frames left, so another frame is requested.
		if (helper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}
}
