/*
 * Renders one chat message row as text, an image or a file card, and reflects send status and
 * transfer progress on it. Child views are found by tag in chk_init, which each update method
 * calls first; the status and progress methods do not call it, so an update method must run before
 * them. Each update method stores the message in mg, makes the area for its message kind visible
 * and hides the other two, then fills that area from the message body, which for images and files
 * is JSON file info. Images and file thumbnails go through the shared ImageLoader memory cache
 * keyed by local path. Received files are checked against the HTTP cache and downloaded only after
 * a confirm dialog.
 */
package com.dy.imsa.msl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dy.imsa.R;
import com.dy.imsa.srv.ImDbI;
import com.dy.imsa.view.CustomDialog;
import com.dy.imsa.view.RoundedCornerLayout;

import java.io.File;

import org.cny.awf.net.http.Args;
import org.cny.awf.net.http.CBase;
import org.cny.awf.net.http.H;
import org.cny.awf.net.http.HCallback;
import org.cny.awf.net.http.HResp;
import org.cny.awf.net.http.f.FInfo;
import org.cny.awf.util.Util;
import org.cny.awf.view.ImageView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The layout holding this item must contain views carrying every tag looked up in chk_init, of the
 * cast types used there; a view of another type throws ClassCastException on the first update
 * call.
 */
public class MslChatItem extends RelativeLayout {
    private static final Logger L = LoggerFactory.getLogger(MslChatView.class);
    
    protected ImageView avatar;
    protected TextView content, name;
    
    // 自己
    protected ProgressBar loading;
    protected android.widget.ImageView error;
    
    // 图片
    protected FrameLayout imgLayout;
    protected ImageViewWithoutDecompForIM img;
    protected TextView scaleText;
    protected View shade;
    
    protected RoundedCornerLayout mRCLayout;
    protected ViewGroup.LayoutParams lp;
    
    // 文件
    protected LinearLayout fileLayout;
    protected android.widget.ImageView fileIcon;
    protected TextView fileName;
    protected TextView fileSize;
    protected TextView fileStatus;
    protected ProgressBar fileProgressBar;
    protected CustomDialog mToDownLoadDialog;
    
    /**
     * Pixel bounds for image bubbles, set once in chk_init; maxHeight equals maxWidth, so the
     * bounding box is square.
     */
    protected int maxWidth;
    protected int maxHeight;
    /**
     * Message passed to the most recent update method; each update call replaces it.
     */
    protected ImDbI.MsgG mg;
    /**
     * Process-wide loader whose memory cache is keyed by local file path and shared by updateImg,
     * updateFile, updateFileOther and doImgUpload.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Upload rate seen by the last doFileUpload call; starts at 0 and lets calls with an unchanged
     * rate return early.
     */
    protected float mRateBefore;

    public MslChatItem(Context context) {
        super(context);
    }

    @SuppressLint("NewApi")
    public MslChatItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MslChatItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    protected void chk_init() {
        // The avatar field doubles as the initialized flag: lookups run only while it is null, so
        // later calls skip them.
        if(null == avatar) {
            avatar = (ImageView) findViewWithTag("msl_chat_item_avatar");
            avatar.setShowTime(10);
            avatar.setRoundCorner(Util.dip2px(getContext(), 3F));
            
            content = (TextView) findViewWithTag("msl_chat_item_c");
            name = (TextView) findViewWithTag("msl_chat_item_name");
            
            loading = (ProgressBar) findViewWithTag("msl_chat_item_my_progressbar");
            error = (android.widget.ImageView) findViewWithTag("msl_chat_item_my_status");
            
            imgLayout = (FrameLayout) findViewWithTag("msl_chat_item_my_img_layout");
            img = (ImageViewWithoutDecompForIM) findViewWithTag("msl_chat_item_my_img_iv");
            scaleText = (TextView) findViewWithTag("msl_chat_item_my_img_tv");
            shade = findViewWithTag("msl_chat_item_my_img_shade");
            mRCLayout = (RoundedCornerLayout)findViewWithTag("msl_chat_item_my_img_round_layout");
            
            fileLayout = (LinearLayout)findViewWithTag("msl_chat_item_my_file_layout");
            fileIcon = (android.widget.ImageView)findViewWithTag("msl_chat_item_my_file_icon");
            fileName = (TextView)findViewWithTag("msl_chat_item_my_file_name");
            fileSize = (TextView)findViewWithTag("msl_chat_item_my_file_size");
            fileStatus = (TextView)findViewWithTag("msl_chat_item_my_file_status");
            fileProgressBar = (ProgressBar)findViewWithTag("msl_chat_item_my_file_progressbar");
            
            int dp = getResources().getDimensionPixelSize(R.dimen.margin_1_dp);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            
            // With a 1080 px wide screen and margin_1_dp resolving to 3 px, maxWidth = 540 - 150 =
            // 390 px.
            maxWidth = dm.widthPixels / 2 - dp * 50;
            maxHeight = maxWidth;
            
            // One dialog per item, reused by every download prompt in updateFileOther; each prompt
            // resets its text and positive button before showing.
            mToDownLoadDialog = new CustomDialog(getContext());
            mRateBefore = 0F;
        }
    }
    
    /**
     * Text message: the body bytes in mg.c become a String in the platform default charset; a null
     * body leaves the text the view held before.
     */
    public void update(ImDbI.MsgG msg, boolean show_name) {
        chk_init();
        
        mg = msg;
        
        content.setVisibility(VISIBLE);
        fileLayout.setVisibility(GONE);
        imgLayout.setVisibility(GONE);
        
        // Without an image URL the avatar from a previous update stays on the view.
        if(Util.isNoEmpty(mg.img_g)) {
            avatar.setUrl(mg.img_g);
        }
        if(null != mg.c) {
            content.setText(new String(mg.c));
        }
        
        // show_name decides whether the sender alias row is visible.
        if(show_name) {
            name.setText(mg.alias_g);
            name.setVisibility(VISIBLE);
        } else {
            name.setVisibility(GONE);
        }
    }
    
    /**
     * Image from another sender: the JSON body gives a URL, and the image view receives the size
     * bounds, both layouts and the adapter through initDecomp before the URL is set.
     */
    public void updateImgOther(ImDbI.MsgG msg, boolean show_name, MslChatAdapter adapter) {
        chk_init();
        
        mg = msg;
        
        content.setVisibility(GONE);
        fileLayout.setVisibility(GONE);
        imgLayout.setVisibility(VISIBLE);
        
        if(Util.isNoEmpty(mg.img_g)) {
            avatar.setUrl(mg.img_g);
        }
        
        if(show_name) {
            name.setText(mg.alias_g);
            name.setVisibility(VISIBLE);
        } else {
            name.setVisibility(GONE);
        }
        
        String c = new String(mg.c);
        L.debug("fInfo c : {}", c);
        try {
            FInfo fInfo = FInfo.fromJson(c);
            if(null != fInfo) {
                // initDecomp runs before setUrl so the view has its bounds and layouts before it
                // receives the URL.
                img.isDecompAuto = false;
                img.initDecomp(maxWidth, maxHeight, mRCLayout, imgLayout, adapter);
                img.setUrl(fInfo.getUrl());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Own image message: the picture comes from the local path in the file info rather than a URL,
     * decoded down to fit maxWidth by maxHeight.
     */
    public void updateImg(ImDbI.MsgG msg, boolean show_name) {
        chk_init();
        
        mg = msg;
        
        content.setVisibility(GONE);
        fileLayout.setVisibility(GONE);
        imgLayout.setVisibility(VISIBLE);
        
        if(Util.isNoEmpty(mg.img_g)) {
            avatar.setUrl(mg.img_g);
        }
        
        if(show_name) {
            name.setText(mg.alias_g);
            name.setVisibility(VISIBLE);
        } else {
            name.setVisibility(GONE);
        }
        
        try {
            String c = new String(mg.c);
            FInfo fInfo = FInfo.fromJson(c);
            if(null != fInfo) {
                String path = fInfo.getPath();
                
                // A cache hit skips decoding; on a miss the sampled decode result is stored under
                // the same path so later rebinds reuse it.
                ImageLoader.BitmapData bitmapData = imageLoader.getBitmapFromMemoryCache(path);
                if(null == bitmapData) {
                    bitmapData = ImageLoader.decodeSampledBitmapFromPath(path, maxWidth, maxHeight);
                    if(null != bitmapData) {
                        imageLoader.addBitmapToMemoryCache(path, bitmapData);
                        
                        // The rounded container is sized to the decoded bitmap's dimensions before
                        // the bitmap is set.
                        adjustImageViewSize(bitmapData.getWidth(), bitmapData.getHeight());
                        img.setImageBitmap(bitmapData.getBitmap());
                    } else {
                        // A null decode hides the image area, leaving only avatar and name on the
                        // row.
                        L.debug("img解析异常 不显示这条消息!");
                        imgLayout.setVisibility(GONE);
                    }
                } else {
                    adjustImageViewSize(bitmapData.getWidth(), bitmapData.getHeight());
                    img.setImageBitmap(bitmapData.getBitmap());
                }
                
                // Status 8 shows the shade with a 0% label; doImgUpload then advances them.
                if(mg.status == 8) {
                    startUpload();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Formats a byte count with B, K or M. For example 1536 gives 1536 / 1024 = 1 and so 1K, since
     * integer division truncates; 1572864 gives 100 * 1572864 / 1048576 = 150 in long arithmetic,
     * then 150 / 100f = 1.5 and so 1.5M.
     */
    private String getFileSize(long sizeSum) {
        String u = "";
        if(sizeSum < 1024) {
            u = "B";
        } else if(sizeSum < 1024 * 1024) {
            u = "K";
        } else if(sizeSum < 1024 * 1024 * 1024) {
            u = "M";
        }
        
        // sizes of 1024M and more give null
        String result = null;
        if(u.equals("B")) {
            result = sizeSum + u;
        } else if(u.equals("K")) {
            result = sizeSum / 1024  + u;
        } else if(u.equals("M")) {
            // Integer division runs before the float division, keeping two truncated decimals of
            // megabytes: about 2.345 MB of bytes gives 234, then 2.34.
            float num = 100 * sizeSum / (1024 * 1024) / 100f;
            result = num + u;
        }
        
        return result;
    }
    
    /**
     * Picks the file card icon from a MIME type. text, audio and video match anywhere in the
     * string, so text/plain and audio/mpeg both match; the other types need exact equality. Checks
     * run top down and the first match wins; null gets the not-found icon and anything unmatched
     * the generic icon.
     */
    private void setFileIcon(String type) {
        L.debug("setFileIcon invoke, type : {}", type);
        String mimeType = type;
        if(null != mimeType) {
            if (mimeType.contains("text")) {
                fileIcon.setImageDrawable(
                		getResources().getDrawable(R.drawable.msl_chat_item_file_txt));
            } else if(mimeType.contains("audio")) {
                fileIcon.setImageDrawable(
                		getResources().getDrawable(R.drawable.msl_chat_item_file_music));
            } else if(mimeType.contains("video")) {
                fileIcon.setImageDrawable(
                		getResources().getDrawable(R.drawable.msl_chat_item_file_video));
            } else if(mimeType.equals("application/pdf")) {
                fileIcon.setImageDrawable(
                		getResources().getDrawable(R.drawable.msl_chat_item_file_pdf));
            } else if (mimeType.equals("application/msword") ||
                    mimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                fileIcon.setImageDrawable(
                		getResources().getDrawable(R.drawable.msl_chat_item_file_word));
            } else if ((mimeType.equals("application/vnd.ms-excel")) || (mimeType.equals("application/x-excel")
                    || (mimeType.equals("application/x-xls")) || mimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))) {
                L.debug("type excel invoke!");
                fileIcon.setImageDrawable(
                		getResources().getDrawable(R.drawable.msl_chat_item_file_excel));
            } else if ((mimeType.equals("application/vnd.ms-powerpoint"))
                    || (mimeType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation"))
                    || (mimeType.equals("application/vnd.openxmlformats-officedocument.presentationml.slideshow"))) {
                fileIcon.setImageDrawable(
                		getResources().getDrawable(R.drawable.msl_chat_item_file_ppt));
            } else if((mimeType.equals("application/octet-stream"))
                    || (mimeType.equals("application/x-compressed"))
                    || (mimeType.equals("application/x-zip-compressed"))
                    || (mimeType.equals("application/x-compress"))
                    || (mimeType.equals("application/x-tar"))) {
                // application/octet-stream is grouped with the archive types here and gets the
                // compression icon.
                fileIcon.setImageDrawable(
                		getResources().getDrawable(R.drawable.msl_chat_item_file_compression));
            } else {
                L.debug("type other invoke!");
                fileIcon.setImageDrawable(
                		getResources().getDrawable(R.drawable.msl_chat_item_file_other));
            }
        } else {
            fileIcon.setImageDrawable(
            		getResources().getDrawable(R.drawable.msl_chat_item_file_unfound));
        }
    }
    
    /**
     * Maps a file name to a MIME type through its suffix: report.pdf gives pdf, then
     * application/pdf. A name without a dot, or an extension MimeTypeMap does not know, yields
     * null.
     */
    private String getMimeType(String url) {
        String type = null;
        String extension = getFileSuffix(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }
    
    /**
     * Own file message: fills the card from the JSON file info and draws a 100 by 100 thumbnail
     * from the local path for image types; the sender name is always hidden.
     */
    public void updateFile(ImDbI.MsgG msg) {
        chk_init();
        
        mg = msg;
        
        content.setVisibility(GONE);
        fileLayout.setVisibility(VISIBLE);
        imgLayout.setVisibility(GONE);
        
        if(Util.isNoEmpty(mg.img_g)) {
            avatar.setUrl(mg.img_g);
        }
        name.setVisibility(GONE);
        
        try {
            String c = new String(mg.c);
            FInfo fInfo = FInfo.fromJson(c);
            
            String fileName = null;
            long fileSize = 0;
            String type = null;
            String path = null;
            
            if(null != fInfo) {
                fileName = fInfo.getName();
                fileSize = fInfo.getSize();
                
                // An empty or missing name and a zero size leave the previous texts in place.
                if(null != fileName && !fileName.equals("")) {
                    this.fileName.setText(fileName);
                }
                
                if(0 != fileSize) {
                    this.fileSize.setText(getFileSize(fileSize));
                }
                
                // The type comes from the file name's extension, not from the file info.
                type = getMimeType(fileName);
                path = fInfo.getPath();
                if(null != type && type.contains("image")) {
                    if(null == path) {
                        fileIcon.setImageDrawable(getResources().getDrawable(R.drawable.msl_chat_item_file_unfound));
                    } else {
                        // Same path-keyed cache as full images, but the thumbnail is decoded
                        // within 100 by 100 bounds.
                        ImageLoader.BitmapData bd = 
                                ImageLoader.getInstance().getBitmapFromMemoryCache(path);
                        if(null == bd) {
                            bd = ImageLoader.decodeSampledBitmapFromPath(path, 100, 100);
                            ImageLoader.getInstance().addBitmapToMemoryCache(path, bd);
                        }
                        fileIcon.setImageBitmap(bd.getBitmap());
                    }
                } else {
                    setFileIcon(type);
                }
                
                L.debug("fileName : {}, type : {}", fileName, type);
            }
            
            // Statuses 2 and 16 show the sent label and hide the progress bar; a click then opens
            // the local file in a viewer app with the derived type, but only when the path exists
            // on disk.
            if(mg.status == 2 || mg.status == 16) {
            	fileStatus.setVisibility(VISIBLE);
            	fileStatus.setText("已发送");
            	fileProgressBar.setVisibility(GONE);
            	
            	if(null != path) {
	            	final File file = new File(path);
	            	final String t = type;
	            	if(file.exists()) {
		            	fileLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent();
								
								// FLAG_ACTIVITY_NEW_TASK is set because the activity is started
								// from the view's context, which need not be an Activity.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setAction(android.content.Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(file), t);
								getContext().startActivity(intent);
							}
						});
	            	}
            	}
            } else {
            	// For other statuses the label is hidden and a no-op listener replaces any
            	// listener an earlier update call set, so a click cannot open the file of a
            	// previously bound message.
            	fileStatus.setVisibility(GONE);
            	
                fileLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                    }
                });
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * File from another sender: the card shows download state from the HTTP cache for the file
     * URL. msg and show_name are final because the download callback reruns this method with them.
     */
    public void updateFileOther(final ImDbI.MsgG msg, final boolean show_name) {
        chk_init();
        
        mg = msg;
        
        content.setVisibility(GONE);
        fileLayout.setVisibility(VISIBLE);
        imgLayout.setVisibility(GONE);
        
        if(Util.isNoEmpty(mg.img_g)) {
            avatar.setUrl(mg.img_g);
        }
        
        if(show_name) {
            name.setText(mg.alias_g);
            name.setVisibility(VISIBLE);
        } else {
            name.setVisibility(GONE);
        }
        
        try {
            String c = new String(mg.c);
            FInfo fInfo = FInfo.fromJson(c);
            
            String fileName = null;
            long fileSize = 0;
            
            if(null != fInfo) {
                fileName = fInfo.getName();
                fileSize = fInfo.getSize();
                
                if(null != fileName && !fileName.equals("")) {
                    this.fileName.setText(fileName);
                }
                
                if(0 != fileSize) {
                    this.fileSize.setText(getFileSize(fileSize));
                }
                
                final String type = getMimeType(fileName);
                
                // Image-type files show a thumbnail only once their download is cached; otherwise
                // the not-found icon.
                if(null != type && type.contains("image") && fInfo.getUrl() != null) {
                    String path = H.findCache(fInfo.getUrl());
                    
            		if(null == path) {
                        fileIcon.setImageDrawable(getResources().getDrawable(R.drawable.msl_chat_item_file_unfound));
            		} else {
            			ImageLoader.BitmapData bd = 
            					ImageLoader.getInstance().getBitmapFromMemoryCache(path);
            			if(null == bd) {
    	                	bd = ImageLoader.decodeSampledBitmapFromPath(path, 100, 100);
    	                	ImageLoader.getInstance().addBitmapToMemoryCache(path, bd);
    	                }
            			
            			if(null != bd.getBitmap()) {
            				fileIcon.setImageBitmap(bd.getBitmap());
            			}
                    }
            	} else {
            		setFileIcon(type);
            	}
                
                L.debug("fileName : {}, type : {}", fileName, type);
                
                // Download state comes from H.findCache: a cached path means downloaded and
                // tappable, no path means a click asks before downloading. Without a URL neither
                // the label nor the listener changes.
                final String url = fInfo.getUrl();
                if(null != url) {
                    String path = H.findCache(url);
                    
                    if(null != path) {
                        // 下载完成
                        fileStatus.setVisibility(VISIBLE);
                        fileStatus.setText("已下载");
                        fileProgressBar.setVisibility(GONE);
                        
                        // The open-file listener needs a known type and an existing cached file.
                        if(null != type) {
                            final File file = new File(path);
                            if(file.exists()) {
                                fileLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        Intent intent = new Intent();
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setAction(android.content.Intent.ACTION_VIEW);
                                        intent.setDataAndType(Uri.fromFile(file), type);
                                        getContext().startActivity(intent);
                                    }
                                });
                            }
                        }
                    } else {
                    	fileStatus.setVisibility(VISIBLE);
                        fileStatus.setText("未下载");
                        
                        // Download callback: rate is a fraction, so 0.42 moves the bar to 42. On
                        // success the row is rebuilt by calling updateFileOther again, which now
                        // finds the cached path and installs the open-file listener; on error only
                        // the label and bar change, and the click still prompts for download.
                        final HCallback.HCacheCallback cback = new HCallback.HCacheCallback() {
                            @Override
                            public void onProcess(CBase c, float rate) {
                                super.onProcess(c, rate);
                                fileProgressBar.setProgress((int)(100 * rate));
                            }

                            @Override
                            public void onSuccess(CBase c, HResp res, String data) throws Exception {
                                fileStatus.setText("已下载");
                                fileProgressBar.setVisibility(GONE);
                                
                                // 重新update
                                updateFileOther(msg, show_name);
                            }

                            @Override
                            public void onError(CBase c, String cache, Throwable err) throws Exception {
                                fileStatus.setText("下载失败");
                                fileProgressBar.setVisibility(GONE);
                            }
                            
                        };
                        
                        // Each click resets the shared dialog's text and positive button before
                        // showing it, so the button always starts this item's download.
                        fileLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                            	mToDownLoadDialog.setText("是否下载文件？");
                            	mToDownLoadDialog.setPositiveButton("确定", new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										fileStatus.setText("正在下载");
										fileProgressBar.setVisibility(VISIBLE);
										fileProgressBar.setProgress(0);
			                            // The bar is reset to 0 and shown before the request is
			                            // issued, and the dialog is dismissed right after.
			                            H.doGet(getContext(), url, Args.A("_hc_", "I"), cback);
										mToDownLoadDialog.dismiss();
									}
								});
                            	mToDownLoadDialog.show();
                            }
                        });
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the text after the last dot: a.tar.gz gives gz, README gives null, and a trailing
     * dot gives an empty string. fileName must be non-null.
     */
    private String getFileSuffix(String fileName) {
        int typeIndex = fileName.lastIndexOf(".");
        if (typeIndex == -1) {
            return null;
        }

        return fileName.substring(typeIndex + 1);
    }
    
    /**
     * Progress for own image uploads; relies on an earlier update call having run chk_init. Status
     * 8 shows the shade and percentage; any other status hides both.
     */
    public void doImgUpload(ImDbI.MsgG msg) {
        if(msg.status == 8) {
            try {
                String c = new String(msg.c);
                FInfo fInfo = FInfo.fromJson(c);
                if(null != fInfo) {
                    String path = fInfo.getPath();
                    
                    ImageLoader.BitmapData bitmapData = imageLoader.getBitmapFromMemoryCache(path);
                    if(null != bitmapData) {
                        // Shade height is the part of the cached bitmap's height not yet covered
                        // by rate: height 400 and rate 0.25 give 400 - 100 = 300. Without a cached
                        // bitmap the shade keeps its previous height.
                        int showHeight = bitmapData.getHeight() - Math.round(bitmapData.getHeight() * msg.rate);
                        if(-1 < showHeight || showHeight <= bitmapData.getHeight()) {
                            ViewGroup.LayoutParams lp = shade.getLayoutParams();
                            lp.height = showHeight;
                            shade.setLayoutParams(lp);
                        }
                    }
                }
                shade.setVisibility(VISIBLE);
                scaleText.setVisibility(VISIBLE);
                // rate is a 0 to 1 fraction; 0.375 rounds to 38, shown as 38%.
                int rate = Math.round(msg.rate * 100);
                scaleText.setText( rate + "%");
                L.debug("float rate : {}", msg.rate);
                L.debug("int rate : {}", rate);
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            shade.setVisibility(GONE);
            scaleText.setVisibility(GONE);
        }
    }
    
    /**
     * Progress for own file uploads, also relying on an earlier update call. Calls with an
     * unchanged rate return at once; mRateBefore belongs to the item, not to the message.
     */
    public void doFileUpload(ImDbI.MsgG msg) {
        if(msg.status == 8) {
            if(mRateBefore == msg.rate) {
                return;
            }
            
            mRateBefore = msg.rate;
            
            try {                
                int rate = Math.round(msg.rate * 100);
                
                if(fileProgressBar.getVisibility() != VISIBLE) {
                    fileProgressBar.setVisibility(VISIBLE);
                }
                
                fileProgressBar.setProgress(rate);
                
                L.debug("int rate : {}", rate);
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            // Any status other than 8 hides the bar; mRateBefore is not reset here.
            fileProgressBar.setVisibility(GONE);
        }
    }
    
    /**
     * Starting state of the image upload overlay; updateImg calls it for status 8 before any
     * doImgUpload update.
     */
    public void startUpload() {
        shade.setVisibility(VISIBLE);
        scaleText.setVisibility(VISIBLE);
        scaleText.setText("0%");
    }
    
    /**
     * Drives the own-message indicators: 8 shows the spinner, 32 the error icon, and every other
     * status, 16 included, hides both. Like the progress methods it assumes an earlier update
     * call.
     */
    public void updateStatus(ImDbI.MsgG msg) {
        L.debug("now status : {}", msg.status);
        if(msg.status == 8) {
            loading.setVisibility(VISIBLE);
            error.setVisibility(GONE);
        } else if(msg.status == 32) {
            loading.setVisibility(GONE);
            error.setVisibility(VISIBLE);
        } else if(msg.status == 16){
        	loading.setVisibility(GONE);
        	error.setVisibility(GONE);
        } else {
        	loading.setVisibility(GONE);
        	error.setVisibility(GONE);
        }
    }
    
    /**
     * Sets the rounded container to the given pixel size, which comes from a bitmap already
     * decoded to fit maxWidth by maxHeight; invalidate then requests a redraw with the new bounds.
     */
    private void adjustImageViewSize(int reqWidth, int reqHeight) {

        // adjust RoundedCornerLayout
        lp = mRCLayout.getLayoutParams();
        lp.width = reqWidth;
        lp.height = reqHeight;
        mRCLayout.setLayoutParams(lp);
        mRCLayout.invalidate();
    }

}
