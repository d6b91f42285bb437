/*
 * Clips what the children draw to a rounded rectangle the size of the view. The rectangle is
 * rebuilt on each draw, so a resize needs no extra step.
 */
package com.dy.imsa.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dy.imsa.R;

/**
 * A FrameLayout whose children are clipped to a rectangle with rounded corners (attribute radius).
 */
public class RoundedCornerLayout extends FrameLayout {
	private float radius;
	private final Path path = new Path();

	public RoundedCornerLayout(Context c) {
		this(c, null);
	}

	public RoundedCornerLayout(Context c, AttributeSet a) {
		this(c, a, 0);
	}

	public RoundedCornerLayout(Context c, AttributeSet a, int s) {
		super(c, a, s);
		TypedArray ta = c.obtainStyledAttributes(a, R.styleable.RoundedCornerLayout);
		// Defaults to 0, which gives square corners.
		radius = ta.getDimension(R.styleable.RoundedCornerLayout_radius, 0);
		// Hands the TypedArray back for reuse; it must not be read after this call.
		ta.recycle();
	}

	/**
	 * Only the children are clipped. The layout's own background is drawn before dispatchDraw, so
	 * it keeps square corners.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		path.reset();
		path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
		int save = canvas.save();
		canvas.clipPath(path);
		super.dispatchDraw(canvas);
		// Restoring to the saved count drops the clip, so later drawing on this canvas is not cut.
		canvas.restoreToCount(save);
	}
}
