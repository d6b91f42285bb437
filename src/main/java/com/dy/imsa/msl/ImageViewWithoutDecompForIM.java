/*
 * Network image view for chat messages that, in its self-decoding mode (isDecompAuto false),
 * shares decoded bitmaps through the ImageLoader memory cache keyed by url. It also sizes a
 * surrounding RoundedCornerLayout to each bitmap's pixel size. initDecomp must be called first to
 * supply the decode bounds and the two container layouts, and setImg does nothing without them.
 * setUrl shows a cached bitmap, decodes a locally found file, or shows a placeholder and
 * downloads, with cback passing the downloaded path on to doAnimation and setImg. With
 * isDecompAuto true, each overridden method defers to the base ImageView.
 */
package com.dy.imsa.msl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.dy.imsa.R;
import com.dy.imsa.view.RoundedCornerLayout;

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
public class ImageViewWithoutDecompForIM extends ImageView {

    protected boolean               isDecompAuto  = true;

    /**
     * Decode bounds, zero until initDecomp sets them.
     */
    protected int maxWidth;
    protected int maxHeight;

    /**
     * Rounded container resized to each bitmap and the frame hidden when decoding fails; both come
     * from initDecomp.
     */
    protected RoundedCornerLayout   mRCLayout;
    protected FrameLayout           imgLayout;
    protected MslChatAdapter        ma;

	public ImageViewWithoutDecompForIM(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ImageViewWithoutDecompForIM(Context context, AttributeSet attrs) {

		super(context, attrs);
    }
	
	public ImageViewWithoutDecompForIM(Context context) {

		super(context);
	}

	/**
	 * 设置要显示的网络图片地址.
	 * @param url	 url
	 * @return	是否开始执行加载
	 */
	@Override
	public boolean setUrl(String url) {
		boolean ok = false;
		if(this.isDecompAuto) {
			ok = super.setUrl(url);
		}else if(!Util.isNullOrEmpty(url)) {
			if(this.url != null && this.url.equals(url)) {
				ok = true;
			}
			else {
				try {
					this.url = url;
					ImageLoader imageLoader = ImageLoader.getInstance();
					ImageLoader.BitmapData bitmapData = imageLoader.getBitmapFromMemoryCache(url);
					// A cache entry whose bitmap is null is treated as a miss.
					if(bitmapData == null || bitmapData.getBitmap() == null) {//如无解码过的内存缓存再解码
						String curl = H.findCache(this.url);
						if(curl == null) {
							// The default drawable stays visible until the download finishes and
							// cback replaces it.
							setImageResource(R.drawable.msl_image_default);
							H.doGet(getContext(), this.url, Args.A("_hc_", "I"), cback);
						}
						else setImg(curl, roundCorner);
						ok = true;
					}else {
						// adjustImageViewSize uses mRCLayout, so this branch needs initDecomp
						// first; an exception here is caught below and setUrl returns false.
						adjustImageViewSize(bitmapData.getWidth(), bitmapData.getHeight());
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
				an.setDuration(showTime);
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
		if(isDecompAuto){
			super.setImg(path, rc);
		}else if(mRCLayout != null && imgLayout != null){
            String str = path;
            ImageLoader imageLoader = ImageLoader.getInstance();
            ImageLoader.BitmapData bitmapData = imageLoader.getBitmapFromMemoryCache(this.url);
            // Looks up by this.url, the same key setUrl reads.
            if(bitmapData == null){//如无解码过的内存缓存再解码
				bitmapData = ImageLoader.decodeSampledBitmapFromPath(str, maxWidth, maxHeight);
				if(bitmapData != null) {
					imageLoader.addBitmapToMemoryCache(this.url, bitmapData);
					adjustImageViewSize(bitmapData.getWidth(), bitmapData.getHeight());
					setImageBitmap(bitmapData.getBitmap());
				}else {
					//解码异常 不显示这条消息
					L.debug("ImageViewWithoutDecomp解析异常 不显示这条消息!");
					// Hiding imgLayout removes the image area of this chat item when the file
					// cannot be decoded.
					if(imgLayout != null)
						imgLayout.setVisibility(GONE);
				}
            }else {
                adjustImageViewSize(bitmapData.getWidth(), bitmapData.getHeight());
                setImageBitmap(bitmapData.getBitmap());
            }
        }else{
            L.debug("找不到mRCLayout或imgLayout!");
        }
    }

    /**
     * Resizes the rounded container rather than the image view itself, and invalidates it so it
     * redraws at the new size.
     */
    private void adjustImageViewSize(int width, int height){

        ViewGroup.LayoutParams lp = mRCLayout.getLayoutParams();
        lp.width = width;
        lp.height = height;
        mRCLayout.setLayoutParams(lp);
        mRCLayout.invalidate();

    }

    public void initDecomp(int maxWidth, int maxHeight, RoundedCornerLayout rcLayout, FrameLayout imgLayout, MslChatAdapter ma) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.mRCLayout = rcLayout;
        this.imgLayout = imgLayout;
        this.ma = ma;
    }
}
