/*
 * The image matrix is base followed by zoom. base fits the drawable centred in the view, and zoom
 * collects pinch scaling and panning in view coordinates. scale tracks zoom's total factor so it
 * can be kept between 1 and MAX_SCALE. A new drawable resets zoom, and a new view size recomputes
 * base.
 */
package com.dy.imsa.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that shows its image fitted to the view and lets it be zoomed with two fingers (up to
 * 3 times) and moved while zoomed. A touch listener set by the user gets every event as well.
 */
public class TouchImageView extends ImageView {
	private static final float MAX_SCALE = 3f;

	private final Matrix base = new Matrix();
	private final Matrix zoom = new Matrix();
	/**
	 * Product of all applied pinch factors. A value of 1 means unzoomed, and panning is off at
	 * that scale.
	 */
	private float scale = 1f;
	private float lastX, lastY;
	private ScaleGestureDetector detector;
	private OnTouchListener userListener;

	public TouchImageView(Context c) {
		this(c, null);
	}

	public TouchImageView(Context c, AttributeSet a) {
		this(c, a, 0);
	}

	public TouchImageView(Context c, AttributeSet a, int s) {
		super(c, a, s);
		setScaleType(ScaleType.MATRIX);
		detector = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				// Clamps each step so scale stays in 1..3. At scale 2.5 a factor of 1.5 becomes
				// 1.2, giving 3. At scale 1.2 a factor of 0.5 becomes 1/1.2, giving 1.
				float f = Math.max(1f / scale, Math.min(MAX_SCALE / scale, d.getScaleFactor()));
				scale *= f;
				zoom.postScale(f, f, d.getFocusX(), d.getFocusY());
				apply();
				return true;
			}
		});
		super.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(android.view.View v, MotionEvent e) {
				detector.onTouchEvent(e);
				if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
					lastX = e.getX();
					lastY = e.getY();
				} else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && !detector.isInProgress()
						&& scale > 1f) {
					// Moves by the finger's change since the last event, then stores the new point
					// for the next move.
					zoom.postTranslate(e.getX() - lastX, e.getY() - lastY);
					lastX = e.getX();
					lastY = e.getY();
					apply();
				}
				// While zoomed, a parent such as a pager may not take the gesture; at scale 1 it
				// may.
				getParent().requestDisallowInterceptTouchEvent(scale > 1f);
				// With no user listener every event is consumed; otherwise the user listener's
				// answer is returned.
				return userListener == null || userListener.onTouch(v, e);
			}
		});
	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		// Stores the listener instead of replacing the internal one set through super.
		userListener = l;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		zoom.reset();
		scale = 1f;
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	private void fit() {
		Drawable d = getDrawable();
		// Skipped until the view has a width and the drawable a positive intrinsic size.
		// onSizeChanged calls fit again once the size is known.
		if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) {
			return;
		}
		base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		apply();
	}

	private void apply() {
		// Built fresh each time, so base itself is never changed by zoom.
		Matrix m = new Matrix(base);
		m.postConcat(zoom);
		setImageMatrix(m);
	}
}
