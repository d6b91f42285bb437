/*
 * Network image view that, when isDecompAuto is false, decodes images itself within set bounds and
 * keeps decoded bitmaps in the shared ImageLoader memory cache keyed by url. When isDecompAuto is
 * true, each overridden method defers to the base ImageView. In the self-decoding path, setUrl
 * shows a cached bitmap, decodes a locally found file, or starts a download whose callback leads
 * through doAnimation to setImg.
 */
package com.dy.imsa.msl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import org.cny.awf.net.http.Args;
import org.cny.awf.net.http.CBase;
import org.cny.awf.net.http.H;
import org.cny.awf.net.http.HCallback;
import org.cny.awf.net.http.HResp;
import org.cny.awf.util.Util;
import org.cny.awf.view.ImageView;

/**
 * 显示网络图片的组件.
 */
public class ImageViewWithoutDecomp extends ImageView {

    /**
     * Chooses between the base class's handling and this class's own decoding; the bounds below
     * apply only when it is false and stay 100 pixels until initDecomp changes them.
     */
    protected boolean isDecompAuto  = true;
    protected int maxWidth = 100;
    protected int maxHeight = 100;

	public ImageViewWithoutDecomp(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ImageViewWithoutDecomp(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ImageViewWithoutDecomp(Context context) {
		super(context);
	}

	/**
	 * 设置要显示的网络图片地址.
	 * @param url
	 * @return 是否开始执行加载
	 */
	@Override
	public boolean setUrl(String url) {
		boolean ok = false;
		if(this.isDecompAuto) {
			ok = super.setUrl(url);
		}else if(!Util.isNullOrEmpty(url)) {
			// Repeating the current url returns true without reloading; url is stored before
			// loading, so this also holds after a load that threw.
			if(this.url != null && this.url.equals(url)) {
				ok = true;
			}
			else {
				// Any throwable is swallowed here, leaving ok false if it came before ok was set.
				try {
					this.url = url;
					ImageLoader imageLoader = ImageLoader.getInstance();
					ImageLoader.BitmapData bitmapData = imageLoader.getBitmapFromMemoryCache(url);
					if(bitmapData == null) {//如无解码过的内存缓存再解码
						// When H.findCache gives null the image is downloaded and cback continues
						// the work; otherwise its result goes to setImg as the path.
						String curl = H.findCache(this.url);
						if(curl == null)
							H.doGet(getContext(), this.url, Args.A("_hc_", "I"), cback);
						else setImg(curl, roundCorner);
						ok = true;
					}else {
						setImageBitmap(bitmapData.getBitmap());
						ok = true;
					}
				}catch(Throwable t) {}
			}
		}
		return ok;
}

	/**
	 * 下载后的回调.
	 */
	protected final HCallback.HCacheCallback cback = new HCallback.HCacheCallback() {
		
		@Override
		public void onSuccess(CBase c, HResp res, String data) throws Exception {
			// data is handed to doAnimation as the path of the downloaded image.
			doAnimation(data);
		}

    @Override
    public void onError(CBase c, String cache, Throwable err) throws Exception {
        L.debug("load image by url({}) err:", err.getMessage());
    }
};

	
	@Override
	public void doAnimation(final String path) {
		if(this.isDecompAuto){
			try {
				setImg(path, roundCorner);
				//渐变透明->实际透明
				Animation an = new AlphaAnimation(0F, getAlpha());
				an.setDuration(this.showTime);
				startAnimation(an);
			}catch(Throwable t) {
				L.debug("read bitmap file err:{}",t.getMessage());
			}
		}
		else {
			super.doAnimation(path);
		}
	}

	@Override
	protected void setImg(String path, int rc) throws Exception {
		if (this.isDecompAuto) {
			super.setImg(path, rc);
		} else {
			String str = path;
			ImageLoader imageLoader = ImageLoader.getInstance();
			// The cache key is the view's url, not the file path, so setUrl and this method share
			// entries.
			ImageLoader.BitmapData bitmapData = imageLoader.getBitmapFromMemoryCache(this.url);
			if (bitmapData == null) {//如无解码过的内存缓存再解码
				bitmapData = ImageLoader.decodeSampledBitmapFromPath(str, maxWidth, maxHeight);
				if (bitmapData != null) {
					imageLoader.addBitmapToMemoryCache(this.url, bitmapData);
					setImageBitmap(bitmapData.getBitmap());
				}else {
					//解码异常
					L.debug("ImageViewWithoutDecomp解析异常 ");
				}
			}else {
				setImageBitmap(bitmapData.getBitmap());
			}
		}
	}

    public void initDecomp(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }
}
