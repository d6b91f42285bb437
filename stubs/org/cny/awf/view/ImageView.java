// Stand-in for the org.cny.awf framework's URL image view, which no registry serves: loads a URL through H's file cache.
package org.cny.awf.view;

import java.io.IOException;

import org.cny.awf.net.http.Args;
import org.cny.awf.net.http.CBase;
import org.cny.awf.net.http.H;
import org.cny.awf.net.http.HCallback;
import org.cny.awf.net.http.HResp;
import org.cny.awf.util.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class ImageView extends android.widget.ImageView {
	protected static final Logger L = LoggerFactory.getLogger(ImageView.class);

	protected String url;
	protected int roundCorner;
	protected long showTime;

	public ImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageView(Context context) {
		super(context);
	}

	/** Shows the image at url, from the file cache or downloaded into it; false for an empty url. */
	public boolean setUrl(String url) {
		if (Util.isNullOrEmpty(url)) {
			return false;
		}
		if (url.equals(this.url)) {
			return true;
		}
		if (this.url != null) {
			setImageDrawable(null);
		}
		this.url = url;
		String path = H.findCache(url);
		if (path != null) {
			try {
				setImg(path, roundCorner);
			} catch (Exception e) {
				L.debug("read bitmap file err:{}", e.getMessage());
			}
			return true;
		}
		final String u = url;
		H.doGet(getContext(), u, Args.A("_hc_", "I"), new HCallback.HCacheCallback() {

			@Override
			public void onSuccess(CBase c, HResp res, String data) throws Exception {
				if (u.equals(ImageView.this.url)) {
					doAnimation(data);
				}
			}

			@Override
			public void onError(CBase c, String cache, Throwable err) throws Exception {
				L.debug("load image by url({}) err:{}", u, err.getMessage());
			}
		});
		return true;
	}

	/** Shows the image file at path, fading in over showTime ms. */
	public void doAnimation(String path) {
		try {
			setImg(path, roundCorner);
			Animation an = new AlphaAnimation(0F, getAlpha());
			an.setDuration(showTime);
			startAnimation(an);
		} catch (Throwable t) {
			L.debug("read bitmap file err:{}", t.getMessage());
		}
	}

	/** Decodes the file at path, sampled to the view or screen size, rounds corners by rc px when rc > 0. */
	protected void setImg(String path, int rc) throws Exception {
		int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		int h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		int s = 1;
		while (o.outWidth / (s * 2) >= w && o.outHeight / (s * 2) >= h) {
			s *= 2;
		}
		o = new BitmapFactory.Options();
		o.inSampleSize = s;
		Bitmap bm = BitmapFactory.decodeFile(path, o);
		if (bm == null) {
			throw new IOException("not an image: " + path);
		}
		if (rc > 0) {
			Bitmap r = Util.toRoundCorner(bm, rc);
			bm.recycle();
			bm = r;
		}
		setImageBitmap(bm);
	}

	public void setShowTime(long showTime) {
		this.showTime = showTime;
	}

	public void setRoundCorner(int roundCorner) {
		this.roundCorner = roundCorner;
	}

	/** Forgets the url and removes the image. */
	public void clear() {
		url = null;
		setImageDrawable(null);
	}
}
