/*
 * Shows one image in a fragment and closes the hosting activity on a tap. setUrl supplies the
 * location first. onCreateView inflates the layout once and starts a thread that loads the bitmap
 * through the shared ImageLoader memory cache. That thread sends a success or failure code to a
 * Handler bound to the looper of the thread that built the fragment. The Handler sizes the image
 * view to the bitmap and shows it, or shows a failure toast, and later onCreateView calls reuse
 * the cached mainView.
 */
package com.dy.imsa.msl;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dy.imsa.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GalleryFragment extends Fragment {

    private final static Logger L	= LoggerFactory.getLogger(GalleryActivity.class);

    private int					downX, downY, upX, upY;
    private View mainView;
    private String url;

    //================= for decomp ====================
    private final String IMG_TYPE = "/big";
    /**
     * Memory-cache key, set by setUrl to url plus IMG_TYPE, so "a.jpg" is stored under
     * "a.jpg/big".
     */
    private String mUrlKey = "";
    private ImageViewWithoutDecompForIM mImageView;
    private RelativeLayout fragmentLayout;
    private ImageLoader imageLoader;
    private static final int MSG_LOAD_FAIL = 0;
    private static final int MSG_LOAD_SUCCESS = 1;
    /**
     * Screen size in pixels, used as the decode bounds.
     */
    private int maxWidth;
    private int maxHeight;
    private Message msg;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_LOAD_FAIL:
                    Toast.makeText(getActivity(), "加载失败！", Toast.LENGTH_SHORT).show();
                    break;
                case MSG_LOAD_SUCCESS:
                    // The bitmap is re-read from the cache under mUrlKey rather than carried in
                    // the message; if the entry is gone by now, the view stays unchanged.
                    ImageLoader.BitmapData bd = imageLoader.getBitmapFromMemoryCache(mUrlKey);
                    if (bd != null && bd.getBitmap() != null) {
                        adjustImageViewSize(bd.getWidth(), bd.getHeight());
                        mImageView.setImageBitmap(bd.getBitmap());
                    }
                    break;
            }
        }
    };

    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View view;
// 仅第一次时初始化
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.msl_chat_gallery_fragment, null);

            DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
            maxWidth = dm.widthPixels;
            maxHeight = dm.heightPixels;

            imageLoader = ImageLoader.getInstance();
            mImageView = (ImageViewWithoutDecompForIM) mainView.findViewById(R.id.msl_chat_gallery_fragment_iv);
            fragmentLayout = (RelativeLayout) mainView.findViewById(R.id.msl_chat_gallery_fragment_layout);
            // 横向与纵向移动均不超过50像素时视为点击
            fragmentLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Actions other than a far-moving ACTION_UP report consumed, so the layout
                    // keeps receiving the gesture through to its ACTION_UP.
                    boolean consumed = true;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        GalleryFragment.this.downX = (int) event.getX();
                        GalleryFragment.this.downY = (int) event.getY();
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        GalleryFragment.this.upX = (int) event.getX();
                        GalleryFragment.this.upY = (int) event.getY();
                        // Example: down at (100,200) and up at (130,240) give offsets 30 and 40,
                        // both within 50, so it is a tap; up at (100,260) gives 60 vertically and
                        // the event is not consumed.
                        if ((Math.abs(GalleryFragment.this.upX - GalleryFragment.this.downX) <= 50) && (Math.abs(GalleryFragment.this.upY - GalleryFragment.this.downY) <= 50)) {
                            v.performClick();
                        } else {
                            consumed = false;
                        }
                    }
                    return consumed;
                }
            });
            fragmentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any tap on the layout ends the hosting activity.
                    getActivity().finish();
                }
            });
            // url is read when this thread runs, so setUrl must precede onCreateView; a null url
            // yields MSG_LOAD_FAIL.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    msg = new Message();
                    ImageLoader.BitmapData temp = loadImage(url);
                    if (temp != null) {
                        msg.what = MSG_LOAD_SUCCESS;
                    } else {
                        msg.what = MSG_LOAD_FAIL;
                    }
                    handler.sendMessage(msg);
                }
            }).start();
            view = mainView;
}
// 非第一次只将View从组件上移除
        else {
            // A view can have only one parent, so the reused view is detached from its old
            // container before it is returned.
            ViewGroup parent = (ViewGroup) mainView.getParent();
            if (parent != null) {
                parent.removeView(mainView);
            }
            view = mainView;
        }
        return view;
    }

    private void adjustImageViewSize(int width, int height) {

        ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        L.debug("target img lp.width : {}, lp.height : {}", lp.width, lp.height);
        mImageView.setLayoutParams(lp);
    }

    /**
     * Returns the cached bitmap for mUrlKey if present. Otherwise it passes url to
     * decodeSampledBitmapFromPath with the screen size as bounds, and caches and returns a result
     * whose bitmap is non-null. Returns null for a null url or a failed decode.
     */
    private ImageLoader.BitmapData loadImage(String url) {
        if (url != null) {

            // 先尝试从缓存中获取
            ImageLoader.BitmapData bitmapData = imageLoader.getBitmapFromMemoryCache(mUrlKey);
            if (bitmapData != null) {
                return bitmapData;
            }

            // 如果都没有， 则通过其他方式获取
            bitmapData = ImageLoader.decodeSampledBitmapFromPath(url, maxWidth, maxHeight);

            // 添加图片缓存
            if (bitmapData != null && bitmapData.getBitmap() != null) {
                imageLoader.addBitmapToMemoryCache(mUrlKey, bitmapData);
                return bitmapData;
            }
        }
        return null;
    }

    /**
     * Returns this for chaining when the fragment is created.
     */
    public Fragment setUrl(String url) {
        this.url = url;
        mUrlKey = url + IMG_TYPE;
        return this;
    }
}
