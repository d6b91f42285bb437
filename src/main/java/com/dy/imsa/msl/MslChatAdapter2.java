/*
 * Backs a chat ListView whose rows are one mixed list: String time separators interleaved with
 * MsgG messages. Each message is drawn as the current user's message, another member's message, or
 * a service notification. The constructor and add insert a separator whenever a message is more
 * than 60,000 ms after the previous separator, and add replaces a message whose msg.i is already
 * present instead of appending it. Images and file thumbnails are decoded into the shared
 * ImageLoader memory cache keyed by msg.i, then pushed into whichever attached row is tagged with
 * that key. Scroll callbacks drive this loading for the visible window, and click listeners carry
 * state in fields from a click to the button of the dialog it opens.
 */
package com.dy.imsa.msl;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dy.imsa.R;
import com.dy.imsa.bean.Notify;
import com.dy.imsa.srv.ImDbI.MsgG;
import com.dy.imsa.srv.ImSrv;
import com.dy.imsa.util.IMDownloadManager;
import com.dy.imsa.util.IMFileUtils;
import com.dy.imsa.view.CustomDialog;
import com.dy.imsa.view.DialogForMessage;
import com.dy.imsa.view.DialogFullScreenWhite;
import com.dy.imsa.view.RoundedCornerLayout;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.cny.awf.net.http.Args;
import org.cny.awf.net.http.CBase;
import org.cny.awf.net.http.H;
import org.cny.awf.net.http.HCallback;
import org.cny.awf.net.http.HResp;
import org.cny.awf.net.http.f.FInfo;
import org.cny.awf.util.Util;
import org.cny.awf.view.ImageView;
import org.cny.jwf.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MslChatAdapter2 extends BaseAdapter implements AbsListView.OnScrollListener {

	private static final Logger L = LoggerFactory.getLogger(MslChatView.class);

    /**
     * Message type value that marks a service notification. getItemViewType only reaches this
     * check for messages whose s differs from mine.id_g.
     */
    public static final int SRV_NOTIFY = 0x65;
    /**
     * Row view types. getViewTypeCount returns 4, so these must stay in the range 0 to 3 that
     * ListView requires for convert-view recycling.
     */
    public static final int IT_OTHER = 0x0;
    public static final int IT_MY = 0x1;
    public static final int IT_TIME = 0x2;
    public static final int IT_NOTIFY = 0x3;
    /**
     * Uses the no-argument Handler constructor, so it is bound to the looper of the thread that
     * first loads this class. A message with what 1 carries a ProgressBar in obj and a percentage
     * in arg1, as sent by updateFileUploadRate; any other code is ignored.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ((ProgressBar) msg.obj).setProgress(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Time of the most recent separator row, not of the most recent message. Both the constructor
     * and add compare new message times against it.
     */
    protected long last = 0;

    // ===========================================================
    // Fields
    // ===========================================================
    protected Context ctx;
    /**
     * Set only through setImSrv. While it is null, resend shows a toast and sends nothing.
     */
    private ImSrv ims;
    /**
     * Row data in display order: String separator entries and MsgG messages. Every index-based
     * method reads this list.
     */
    protected List<Object> mss;
    protected ListView lv;
    /**
     * Conversation this adapter shows. Only its isGrp result is used, to initialise showName.
     */
    protected MsgG mg;
    /**
     * Current user. A message whose s equals mine.id_g is drawn as IT_MY.
     */
    protected MsgG mine;
    protected boolean showName;
    protected IMDownloadManager mIMDownloadManager;
    protected CustomDialog mToDownLoadDialog;
    protected DialogForMessage mDialogForTextMessage;
    protected DialogForMessage mDialogForFileMessage;
    protected DialogFullScreenWhite mFullScreenDialog;
    protected ImageLoader mImageLoader;
    /**
     * Upper bounds for decoded chat images, computed in the constructor. maxHeight always equals
     * maxWidth.
     */
    protected int maxWidth, maxHeight;
    protected Drawable mDefaultDrawable;
    /**
     * Message and URL waiting for confirmation in mToDownLoadDialog. doMessageItemClick sets them
     * and the dialog's positive button reads them.
     */
    private MsgG mToDownloadMsg;
    private String mToDownloadUrl;
    /**
     * Last window reported by onScroll, reused once scrolling becomes idle.
     */
    private int mFirstVisibleItem, mVisibleItemCount;
    /**
     * Number of extra rows above the visible window that loadData also processes.
     */
    private int mInvisibleItemCount = 4;
    /**
     * True until the first onScroll that has visible rows; that call triggers an initial load of
     * the bottom window.
     */
    private boolean isFirstEnter = true;
    /**
     * File name and path chosen by the last file click, read later by onFileOpenClickListener.
     */
    private String mCurrentFileName;
    private String mCurrentFilePath;
    /**
     * Image paths and the selected position handed to the photo gallery, rebuilt by
     * traversePhotoPaths on each image click.
     */
    private ArrayList<String> mPaths;
    private int mSelectNowIndex;
    /**
     * msg.i taken from a failed message's status icon. It is resent when the full-screen dialog's
     * button is pressed.
     */
    private String mSendAgainId;

    // ===========================================================
    // Constructors
    // ===========================================================
    public MslChatAdapter2(Context ctx, ListView lv, List<MsgG> mss, MsgG mg,
                           MsgG mine, IMDownloadManager mIMDownloadManager) {
        super();
        this.ctx = ctx;
        // The caller's list is not kept; its messages are copied into a new list so separators can
        // be interleaved.
        this.mss = new ArrayList<Object>();
        last = 0;
        this.lv = lv;
        this.mg = mg;
        this.mine = mine;

        // Inserts a separator before a message that is more than 60,000 ms after the previous
        // separator. Example with last starting at 0: messages at 100000, 150000 and 170001 get a
        // separator before the first (gap 100000), none before the second (gap 50000) and one
        // before the third (gap 70001 from 100000).
        for (MsgG gg : mss) {
            if (gg.time - last > (60 * 1000)) {
                last = gg.time;
                this.mss.add(Utils.tmsg(last, true));
            }

            this.mss.add(gg);

        }

        // Group conversations show names on other members' messages. setShowName can change this
        // later.
        this.showName = this.mg.isGrp();
        this.mIMDownloadManager = mIMDownloadManager;

        // These dialogs are created once per adapter and reused for every click.
        mToDownLoadDialog = new CustomDialog(ctx);
        mToDownLoadDialog.setText("是否下载文件？");
        mToDownLoadDialog.setPositiveButton("确定", mOnToDownLoadDialogClickListener);
        mDialogForTextMessage = new DialogForMessage(ctx, 0);
        mDialogForFileMessage = new DialogForMessage(ctx, 1);
        mFullScreenDialog = new DialogFullScreenWhite(ctx);

        mImageLoader = ImageLoader.getInstance();
        // maxWidth first holds the margin_1_dp pixel size and is then overwritten. For example, a
        // 1080-pixel-wide screen with a 3-pixel margin gives 1080 / 2 - 3 * 50 = 390, and
        // maxHeight is then 390 as well.
        maxWidth = ctx.getResources().getDimensionPixelSize(
                R.dimen.margin_1_dp);
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        maxWidth = dm.widthPixels / 2 - maxWidth * 50;
        maxHeight = maxWidth;
        // Placeholder shown while a bitmap is missing or fails to decode.
        mDefaultDrawable = ctx.getResources().getDrawable(R.drawable.msl_chat_image_fail);
    }

    @Override
    public int getCount() {
        // Separator rows are counted along with messages.
        return mss.size();
    }

    @Override
    public Object getItem(int idx) {
        return mss.get(idx);
    }

    @Override
    public long getItemId(int idx) {
        // Derived from the row object's hashCode, so the ids are not guaranteed to be distinct.
        return mss.get(idx).hashCode();
    }

    public boolean isShowName() {
        return showName;
    }

    public void setShowName(boolean showName) {
        this.showName = showName;
    }

    /**
     * Classifies an object the same way getItemViewType classifies an index; click handling, add
     * and traversePhotoPaths use it. The sender check runs first, so a notification whose s equals
     * mine.id_g is drawn as IT_MY.
     */
    public int getItemViewTypeByObject(Object o) {
        if (o instanceof String) {
            return IT_TIME;
        } else {
            MsgG gg = (MsgG) o;

            if (mine.id_g.equals(gg.s)) {
                return IT_MY;
            } else if (SRV_NOTIFY == gg.t) {
                return IT_NOTIFY;
            } else {
                return IT_OTHER;
            }
        }
    }

    @Override
    public int getItemViewType(int idx) {
        // Any row that is not a String is cast to MsgG.
        Object obj = mss.get(idx);

        if (obj instanceof String) {
            return IT_TIME;
        } else {
            MsgG gg = (MsgG) obj;

            if (mine.id_g.equals(gg.s)) {
                return IT_MY;
            } else if (SRV_NOTIFY == gg.t) {
                return IT_NOTIFY;
            } else {
                return IT_OTHER;
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must match the four IT_ values so that convert views are only reused within the same
        // type.
        return 4;
    }

    /**
     * Binds one row and reuses the convert view's holder when one is present. The holder cast
     * holds because ListView only passes convert views of the same view type. Exceptions while
     * binding a message or notification are logged, and the row is returned partly bound.
     */
    @SuppressLint({"SimpleDateFormat", "InflateParams"})
    @Override
    public View getView(int idx, View v, ViewGroup vg) {
        int type = getItemViewType(idx);
        Object obj = mss.get(idx);

        switch (type) {
            case IT_MY:
            case IT_OTHER: {
                ViewHolder2Message vh2Message;
                if (null == v) {
                    if (type == IT_MY) {
                        // Message rows are inflated without a parent. Notification and time rows
                        // instead pass vg with attachToRoot false.
                        v = LayoutInflater.from(ctx).inflate(R.layout.msl_chat_item_msg_my, null);
                    } else {
                        v = LayoutInflater.from(ctx).inflate(R.layout.msl_chat_item_msg_other, null);
                    }

                    vh2Message = new ViewHolder2Message();

                    vh2Message.portrait = (ImageView) v.findViewById(R.id.msl_chat_item_msg_portrait_iv);
                    vh2Message.name = (TextView) v.findViewById(R.id.msl_chat_item_msg_name);
                    vh2Message.content = (TextView) v.findViewById(R.id.msl_chat_item_msg_content);

                    vh2Message.imgLayout = v.findViewById(R.id.msl_chat_item_msg_img_layout);
                    vh2Message.fileLayout = v.findViewById(R.id.msl_chat_item_msg_file_layout);
                    vh2Message.photo = (android.widget.ImageView) v.findViewById(R.id.msl_chat_item_msg_img_iv);
                    vh2Message.imgShade = v.findViewById(R.id.msl_chat_item_msg_img_shade);
                    vh2Message.progress = (ProgressBar) v.findViewById(R.id.msl_chat_item_msg_progressbar);
                    vh2Message.imgRate = (TextView) v.findViewById(R.id.msl_chat_item_msg_img_rate);
                    vh2Message.status = (android.widget.ImageView) v.findViewById(R.id.msl_chat_item_msg_status);
                    vh2Message.contentLayout = v.findViewById(R.id.msl_chat_item_msg_content_layout);
                    vh2Message.imgRCLayout = (RoundedCornerLayout) v.findViewById(R.id.msl_chat_item_msg_img_rc_layout);

                    vh2Message.fileName = (TextView) v.findViewById(R.id.msl_chat_item_msg_file_name);
                    vh2Message.fileSize = (TextView) v.findViewById(R.id.msl_chat_item_msg_file_size);
                    vh2Message.fileStatus = (TextView) v.findViewById(R.id.msl_chat_item_msg_file_status);
                    vh2Message.fileIcon = (android.widget.ImageView) v.findViewById(R.id.msl_chat_item_msg_file_icon);
                    vh2Message.fileProgress = (ProgressBar) v.findViewById(R.id.msl_chat_item_msg_file_progressbar);

                    // The holder is stored as the view's plain tag here. showContent additionally
                    // sets keyed tags on contentLayout and status.
                    v.setTag(vh2Message);
                } else {
                    vh2Message = (ViewHolder2Message) v.getTag();
                }

                try {
                    MsgG msgForMessage = (MsgG) obj;

                    showContent(vh2Message, msgForMessage, type);
                } catch (Exception e) {
                    e.printStackTrace();
                    L.debug("dbg : err message info :{}", e.getMessage());
                }
                break;
            }
            case IT_NOTIFY: {
                ViewHolder2Notify vh2Notify;
                if (v == null) {
                    v = LayoutInflater.from(ctx).inflate(R.layout.msl_chat_item_notify, vg, false);

                    vh2Notify = new ViewHolder2Notify();
                    vh2Notify.time = (TextView) v.findViewById(R.id.msl_chat_item_notify_timestamp);
                    vh2Notify.sendPerson = (TextView) v.findViewById(R.id.msl_chat_item_notify_send_person);
                    vh2Notify.receivePerson = (TextView) v.findViewById(R.id.receive_person_name);
                    vh2Notify.title = (TextView) v.findViewById(R.id.msl_chat_item_notify_title);
                    vh2Notify.content = (TextView) v.findViewById(R.id.msl_chat_item_notify_content);

                    v.setTag(vh2Notify);
                } else {
                    vh2Notify = (ViewHolder2Notify) v.getTag();
                }

                MsgG msgForNotify = null;
                try {
                    msgForNotify = (MsgG) obj;
                    showNotify(vh2Notify, msgForNotify);
                } catch (JsonSyntaxException jse) {
                    jse.printStackTrace();
                    L.debug("dbg : err json to notify, notify time : {}", msgForNotify.time);
                } catch (Exception e) {
                    e.printStackTrace();
                    L.debug("dbg : err notify info :{}", e.getMessage());
                }

                break;
            }
            default: {
                if (null == v) {
                    v = LayoutInflater.from(ctx).inflate(R.layout.msl_chat_item_time, vg, false);

                    ViewHolder2Time vh2Time = new ViewHolder2Time();
                    vh2Time.msgTime = (TextView) v.findViewById(R.id.msl_chat_item_time);
                    v.setTag(vh2Time);
                }

                ViewHolder2Time vh2Time = (ViewHolder2Time) v.getTag();
                // Time rows display the separator entry's toString value.
                vh2Time.msgTime.setText(mss.get(idx).toString());

                break;
            }
        }

        return v;
    }

    /**
     * GONE removes the name from the layout instead of leaving an empty gap.
     */
    private void showName(TextView name, boolean isShowName, String username) {
        if (isShowName) {
            name.setVisibility(View.VISIBLE);
            name.setText(username);
        } else {
            name.setVisibility(View.GONE);
        }
    }

    /**
     * The holder's msg and tags are set before showImg and showFile run. Those methods call
     * updateImageUploadRate and updateFileUploadRate, which find this row through the tag, so
     * changing the order would make them miss it.
     */
    private void showContent(ViewHolder2Message vh, MsgG msg, int type) throws Exception {
        L.debug("dbg : message showContent item, msg.i : {}, msg.t : {}, msg.status : {}, msg.time : {}, msgOwner : {}",
                msg.i, msg.t, msg.status, msg.time, type == IT_MY ? "me" : "other");

        // Names are never shown on the user's own messages.
        showName(vh.name, type == IT_MY ? false : showName, msg.alias_g);
        // The portrait URL is only set when it is not empty.
        if (Util.isNoEmpty(msg.img_g)) {
            vh.portrait.setUrl(msg.img_g);
        }

        vh.msg = msg;
        // The plain tag msg.i lets getViewHolder2Message find this row through findViewWithTag.
        // The keyed tag holds the holder, which the click listener reads using the view's own id
        // as the key.
        vh.contentLayout.setTag(msg.i);
        vh.contentLayout.setTag(R.id.msl_chat_item_msg_content_layout, vh);

        // The status icon keeps msg.i under its own id as key, and the resend flow reads it back.
        vh.status.setTag(R.id.msl_chat_item_msg_status, msg.i);
        updateStatus(vh.status, vh.progress, msg.status);

        initMessageItemListener(vh);

        // Message kinds by t: 0 is text, 2 is image and 3 is file. Each case makes exactly one of
        // the three content areas visible.
        switch (msg.t) {
            case 0: {
                vh.content.setVisibility(View.VISIBLE);
                vh.imgLayout.setVisibility(View.GONE);
                vh.fileLayout.setVisibility(View.GONE);

                if (msg.c != null) {
                    vh.content.setText(new String(msg.c));
                }

                L.debug("dbg : message text show, msg.i : {}, msg.status : {}, msgOwner : {}, text : {}",
                        msg.i, msg.status, type == IT_MY ? "me" : "other", new String(msg.c));
                break;
            }
            case 2: {
                vh.content.setVisibility(View.GONE);
                vh.imgLayout.setVisibility(View.VISIBLE);
                vh.fileLayout.setVisibility(View.GONE);

                showImg(vh, msg, type);
                break;
            }
            case 3: {
                vh.content.setVisibility(View.GONE);
                vh.imgLayout.setVisibility(View.GONE);
                vh.fileLayout.setVisibility(View.VISIBLE);

                showFile(vh, msg, type);
                break;
            }
        }
    }

    /**
     * Binds an image message from the FInfo JSON in msg.c. Nothing is bound if the JSON fails to
     * parse.
     */
    private void showImg(ViewHolder2Message vh, MsgG msg, int type) throws Exception {
        FInfo fInfo = getFInfo(msg);
        if (fInfo != null) {
            L.debug("dbg : message img show, msg.i : {}, msg.status : {}, msgOwner : {}, fInfo.path : {}, fInfo.url : {}",
                    msg.i, msg.status, type == IT_MY ? "me" : "other", fInfo.getPath(), fInfo.getUrl());

            String key = msg.i;

            // 8: sending
            if (msg.status == 8) {
                L.debug("dbg : msg sending, path {}", fInfo.getPath());
                // While sending, the rounded overlay with the shade and percentage stays visible.
                // For the user's own image that is not cached yet, the local file is decoded now
                // so the overlay can be sized to the bitmap.
                vh.imgRCLayout.setVisibility(View.VISIBLE);

                if (mImageLoader.getBitmapFromMemoryCache(key) == null && type == IT_MY && fInfo.getPath() != null) {
                    Bitmap bitmap = saveBitmapByKey(key, fInfo.getPath());
                    if (bitmap != null) {
                        adjustPhotoShadeSize(vh.imgRCLayout, vh.imgShade, bitmap.getWidth(), bitmap.getHeight());
                    }
                }

                // Applies msg.rate to this row right away.
                updateImageUploadRate(msg);
            } else {
                vh.imgRCLayout.setVisibility(View.GONE);
            }

            // A cache hit covers bitmaps decoded just above as well as those stored earlier by
            // loadData or downloads.
            ImageLoader.BitmapData bd = mImageLoader.getBitmapFromMemoryCache(key);
            if (bd != null && bd.getBitmap() != null) {
                vh.photo.setImageBitmap(bd.getBitmap());
                adjustPhotoShadeSize(vh.imgRCLayout, vh.imgShade, bd.getBitmap().getWidth(), bd.getBitmap().getHeight());
            } else {
                vh.photo.setImageDrawable(mDefaultDrawable);

                // Only other members' images are fetched here: a cached download is decoded,
                // otherwise the image is downloaded. The user's own images rely on the sending
                // branch or on loadData.
                if (type == IT_OTHER) {
                    String path = IMFileUtils.getFileCachePath(fInfo.getUrl());
                    if (!TextUtils.isEmpty(path)) {
                        Bitmap bitmap = saveBitmapByKey(key, path);
                        if (bitmap != null) {
                            vh.photo.setImageBitmap(bitmap);
                        }
                    } else {
                        downloadBitmap(key, fInfo.getUrl());
                    }
                }
            }
        }
    }

    /**
     * Status 8 shows the progress bar with "sending", 32 shows "send failed", and any other status
     * shows "sent".
     */
    private void updateFileStatusMine(ViewHolder2Message vh, int status, MsgG msg) {
        switch (status) {
            case 8:
                vh.fileProgress.setVisibility(View.VISIBLE);
                vh.fileStatus.setText("正在发送");
                updateFileUploadRate(msg);
                break;
            case 32:
                vh.fileProgress.setVisibility(View.INVISIBLE);
                vh.fileStatus.setText("发送失败");
                break;
            default:
                vh.fileProgress.setVisibility(View.INVISIBLE);
                vh.fileStatus.setText("已发送");
                break;
        }
    }

    /**
     * For another member's file, a cached local copy shows "downloaded". Otherwise a queued
     * download for msg.i shows "downloading" with the progress bar, and anything else shows "not
     * downloaded".
     */
    private void updateFileStatusOther(ViewHolder2Message vh, MsgG msg, String url) {
        String path = IMFileUtils.getFileCachePath(url);
        if (TextUtils.isEmpty(path)) {
            if (mIMDownloadManager != null && mIMDownloadManager.isExistDownloadQueue(msg.i)) {
                vh.fileProgress.setVisibility(View.VISIBLE);
                vh.fileStatus.setText("正在下载");
                updateFileUploadRate(msg);
            } else {
                vh.fileProgress.setVisibility(View.INVISIBLE);
                vh.fileStatus.setText("未下载");
            }
        } else {
            vh.fileProgress.setVisibility(View.INVISIBLE);
            vh.fileStatus.setText("已下载");
        }
    }

    /**
     * Binds a file message. Name and size are written only when present, and the status text
     * depends on the sender. The icon is a thumbnail for image MIME types and a type drawable from
     * IMFileUtils for everything else.
     */
    private void showFile(ViewHolder2Message vh, MsgG msg, int type) throws Exception {
        FInfo fInfo = getFInfo(msg);
        if (fInfo != null) {
            String key = msg.i;
            String fileName = fInfo.getName();
            long fileSize = fInfo.getSize();

            if (!TextUtils.isEmpty(fileName)) {
                vh.fileName.setText(fileName);
            }

            if (fileSize != 0) {
                vh.fileSize.setText(Formatter.formatFileSize(ctx, fileSize));
            }

            if (type == IT_MY) {
                updateFileStatusMine(vh, msg.status, msg);
            } else if (type == IT_OTHER) {
                updateFileStatusOther(vh, msg, fInfo.getUrl());
            }

            // getMimeType works from the file name. An image type switches the icon to a thumbnail
            // from the shared cache.
            String fileType = IMFileUtils.getMimeType(fileName);
            if (fileType != null && fileType.contains("image")) {
                if (TextUtils.isEmpty(key)) {
                    vh.fileIcon.setImageDrawable(mDefaultDrawable);
                } else {
                    ImageLoader.BitmapData bd = mImageLoader.getBitmapFromMemoryCache(key);
                    if (bd != null && bd.getBitmap() != null) {
                        vh.fileIcon.setImageBitmap(bd.getBitmap());
                    } else {
                        vh.fileIcon.setImageDrawable(mDefaultDrawable);
                        // On a cache miss, a thumbnail is decoded for the user's own file only
                        // while it is sending, and for another member's file every time. loadFile
                        // then writes the thumbnail into the row it finds through msg.i.
                        if (type == IT_MY && msg.status == 8) {
                            loadFile(msg, type);
                        } else if (type == IT_OTHER) {
                            loadFile(msg, type);
                        }
                    }
                }
            } else {
                vh.fileIcon.setImageDrawable(IMFileUtils.getFileDrawable(ctx.getResources(),
                        fileType));
            }

            L.debug("dbg : message file show, msg.i : {}, msg.status : {}, msgOwner : {}, fInfo.path : {}, fInfo.url : {}, file.name : {}, file.type : {}",
                    msg.i, msg.status, type == IT_MY ? "me" : "other", fInfo.getPath(), fInfo.getUrl(), fileName, fileType);
        }
    }

    /**
     * Parses the notification JSON stored in msg.c and fills the row. A parse failure propagates
     * to getView as JsonSyntaxException.
     */
    @SuppressLint("SimpleDateFormat")
    private void showNotify(ViewHolder2Notify vh, MsgG msg) throws Exception {
        Notify notify = Notify.fromJson(new String(msg.c));

        // msg.time is boxed to a Long, which SimpleDateFormat.format treats as epoch milliseconds.
        // A new formatter is created on each call.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        vh.time.setText(formatter.format(msg.time));
        vh.sendPerson.setText(notify.getTeacherName());
        vh.receivePerson.setText(notify.getGidsName());
        vh.title.setText(notify.title);
        // Content is rendered as HTML, so markup in the notification is interpreted rather than
        // shown as text.
        vh.content.setText(Html.fromHtml(notify.content));

        L.debug("dbg : notify show,title : {}, time : {}, sendPerson : {}, receivePerson : {}",
                notify.title, formatter.format(msg.time), notify.getTeacherName(), notify.getGidsName());
    }

    /**
     * Sizes both the shade and its rounded container to the bitmap's pixel size, so the shade
     * covers exactly the image area.
     */
    private void adjustPhotoShadeSize(FrameLayout layout, View shade, int reqWidth, int reqHeight) {
        ViewGroup.LayoutParams lp = shade.getLayoutParams();
        lp.width = reqWidth;
        lp.height = reqHeight;
        shade.setLayoutParams(lp);

        ViewGroup.LayoutParams rcLP = layout.getLayoutParams();
        rcLP.width = reqWidth;
        rcLP.height = reqHeight;
        layout.setLayoutParams(rcLP);
    }

    /**
     * Status 8 shows the spinner, and 32 shows the status icon whose click opens the resend
     * dialog. Status 16 and any other value hide both.
     */
    private void updateStatus(android.widget.ImageView statusIV, ProgressBar progress, int status) {
        switch (status) {
            case 8:
                statusIV.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                break;
            case 16:
                statusIV.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                break;
            case 32:
                statusIV.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                break;
            default:
                statusIV.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Updates the row for msg.i only if that row is currently attached to the list; otherwise it
     * does nothing.
     */
    public void updateImageUploadRate(MsgG msg) {
        ViewHolder2Message vh = getViewHolder2Message(msg.i);

        if (vh != null) {
            L.debug("dbg : message img update, msg.i : {}, msg.time : {}, updateUploadRate : {}",
                    msg.i, msg.time, msg.rate);

            vh.imgRCLayout.setVisibility(View.VISIBLE);

            // msg.rate is used as a fraction. For example, 0.456 becomes Math.round(45.6) = 46 and
            // is shown as "46%".
            int rate = Math.round(msg.rate * 100);
            vh.imgRate.setText(rate + "%");

            ImageLoader.BitmapData bd = mImageLoader.getBitmapFromMemoryCache(msg.i);
            if (bd != null) {
                // The shade shrinks as the upload advances. For a 400-pixel-high bitmap at rate
                // 0.25, showHeight is 400 - Math.round(100.0) = 300.
                int showHeight = bd.getBitmap().getHeight()
                        - Math.round(bd.getBitmap().getHeight() * msg.rate);
                if (-1 < showHeight || showHeight <= bd.getHeight()) {
                    ViewGroup.LayoutParams lp = vh.imgShade.getLayoutParams();
                    lp.height = showHeight;
                    vh.imgShade.setLayoutParams(lp);
                }
            }
        }
    }

    /**
     * Like updateImageUploadRate, this only affects a row that is currently attached.
     */
    public void updateFileUploadRate(MsgG msg) {
        ViewHolder2Message vh = getViewHolder2Message(msg.i);

        if (vh != null) {
            L.debug("dbg : message file update, msg.i : {}, msg.time : {}, updateUploadRate : {}",
                    msg.i, msg.time, msg.rate);
            vh.fileProgress.setVisibility(View.VISIBLE);

            int rate = Math.round(msg.rate * 100);
            // An unchanged percentage is dropped, so repeated reports of the same rate send no
            // handler message.
            if (vh.fileProgress.getProgress() == rate) {
                L.debug("dbg : message file update, msg.i : {}, msg.time : {}, updateUploadRate : {}, rate repeat!",
                        msg.i, msg.time, msg.rate);
                return;
            }

            // The new value reaches the ProgressBar through the static handler instead of being
            // set here directly.
            Message message = Message.obtain();
            message.what = 1;
            message.arg1 = rate;
            message.obj = vh.fileProgress;
            handler.sendMessage(message);
        }
    }

    /**
     * One listener serves both views and tells them apart by view id.
     */
    private void initMessageItemListener(ViewHolder2Message vh) {
        vh.contentLayout.setOnClickListener(onItemClickListener);
        vh.status.setOnClickListener(onItemClickListener);
    }

    /**
     * Only image (t 2) and file (t 3) messages react to a click here; a text message click does
     * nothing.
     */
    private void doMessageItemClick(View v, MsgG msg, int viewType) {
        if (msg.t == 2 || msg.t == 3) {
            FInfo fInfo = getFInfo(msg);
            if (fInfo == null) {
                L.debug("dbg : message click, fInfo is null");
                return;
            }

            if (msg.t == 3) {
                mCurrentFileName = fInfo.getName();

                // Another member's file must be in the local cache before it can open. If it is
                // not cached and not yet queued, the message and URL are stored and the download
                // confirmation dialog appears. A file that is already queued ignores the click.
                if (viewType == IT_OTHER) {
                    mCurrentFilePath = IMFileUtils.getFileCachePath(fInfo.getUrl());

                    if (TextUtils.isEmpty(mCurrentFilePath)) {
                        if (mIMDownloadManager.isExistDownloadQueue(msg.i)) {
                            return;
                        }

                        mToDownloadMsg = msg;
                        mToDownloadUrl = fInfo.getUrl();

                        mToDownLoadDialog.show();
                        return;
                    }
                } else {
                    // The user's own file opens from the local path recorded in its FInfo.
                    mCurrentFilePath = fInfo.getPath();
                }

                L.debug("dbg : message file click, msg.i : {}, msg.status : {}, msgOwner : {}, fInfo.path : {}, fInfo.url : {}, file.name : {}, file.mimeType : {}",
                        msg.i, msg.status, viewType == IT_MY ? "me" : "other", mCurrentFilePath, fInfo.getUrl(), mCurrentFileName, IMFileUtils.getMimeType(mCurrentFileName));

                // mCurrentFilePath and mCurrentFileName must be set before this call, because the
                // file dialog's open button reads them.
                initDialogForMessage(v, msg.t);
            } else if (msg.t == 2) {
                // Builds mPaths and mSelectNowIndex before the gallery opens.
                traversePhotoPaths(msg.i);

                L.debug("dbg : message img click, msg.i : {}, msg.status : {}, msgOwner : {}, fInfo.path : {}, fInfo.url : {}, file.name : {}",
                        msg.i, msg.status, viewType == IT_MY ? "me" : "other", fInfo.getPath(), fInfo.getUrl(), fInfo.getName());

                IMFileUtils.openPhotoGallery(ctx, mPaths, mSelectNowIndex);
            }
        }
    }

    /**
     * Collects one path per image message in list order. The user's own images use their FInfo
     * path, while other members' images contribute only a cached download path and are skipped
     * when uncached.
     */
    private void traversePhotoPaths(String selectIdNow) {
        int index = 0;

        ArrayList<String> paths = new ArrayList<>();
        for (Object msg : mss) {
            if (msg instanceof MsgG) {
                MsgG m = (MsgG) msg;
                if (m.t == 2) {
                    int type = getItemViewTypeByObject(msg);
                    FInfo fInfo = getFInfo(m);
                    if (fInfo != null) {
                        if (type == IT_MY) {
                            paths.add(fInfo.getPath());
                        } else if (type == IT_OTHER) {
                            String path = IMFileUtils.getFileCachePath(fInfo.getUrl());
                            if (path != null) {
                                paths.add(path);
                            }
                        }

                        // index counts positions in paths, not in mss, and is always paths.size()
                        // - 1. If the selected image is another member's uncached one, index
                        // points at the path collected just before it: 0 when only the first image
                        // was cached, or -1 when nothing was collected yet.
                        if (m.i.equals(selectIdNow)) {
                            index = paths.size() - 1;
                        }
                    }
                }
            }
        }

        mSelectNowIndex = index;

        // The previous list is cleared before it is replaced.
        if (mPaths != null) {
            mPaths.clear();
        }
        mPaths = paths;
    }

    /**
     * Text and image types share the text dialog. Only type 3 uses the file dialog and wires its
     * open button. Either dialog is placed using the clicked view's on-screen coordinates.
     */
    private void initDialogForMessage(View v, int msgType) {
        DialogForMessage dialog;
        switch (msgType) {
            case 0:
                dialog = mDialogForTextMessage;
                break;
            case 2:
                dialog = mDialogForTextMessage;
                break;
            case 3:
                dialog = mDialogForFileMessage;
                L.debug("dbg : onItemClick, filePath : {}, fileName : {}", mCurrentFilePath, mCurrentFileName);

                dialog.setFileOpenClickListener(onFileOpenClickListener);
                break;
            default:
                dialog = mDialogForTextMessage;
                break;
        }

        int[] location = new int[2];
        v.getLocationOnScreen(location);

        dialog.setLocation(ctx, location);
        dialog.show();
    }

    /**
     * Parses msg.c as FInfo JSON. A JsonSyntaxException is logged and returns null, and every
     * caller checks for null before using the result.
     */
    private FInfo getFInfo(MsgG msg) {
        FInfo fInfo = null;
        try {
            String c = new String(msg.c);
            fInfo = FInfo.fromJson(c);
        } catch (JsonSyntaxException jse) {
            jse.printStackTrace();
            L.debug("dbg : json to FInfo fail, {}", new String(msg.c));
        }
        return fInfo;
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================
    static class ViewHolder {
        /**
         * Message bound to the row; the content-layout click handler reads it from the holder.
         */
        MsgG msg;
    }

    /**
     * Views of one message row, covering the text, image and file areas. showContent makes one
     * area visible for each message kind.
     */
    static class ViewHolder2Message extends ViewHolder {
        public TextView name;
        public TextView content;
        public ImageView portrait;

        public View imgLayout;
        public View fileLayout;
        public android.widget.ImageView photo;
        public View imgShade;
        public ProgressBar progress;
        public TextView imgRate;
        public android.widget.ImageView status;
        public View contentLayout;
        public RoundedCornerLayout imgRCLayout;

        public TextView fileName;
        public TextView fileSize;
        public TextView fileStatus;
        public android.widget.ImageView fileIcon;
        public ProgressBar fileProgress;
    }

    static class ViewHolder2Time extends ViewHolder {
        public TextView msgTime;
    }

    static class ViewHolder2Notify extends ViewHolder {
        public TextView time;
        public TextView sendPerson;
        public TextView receivePerson;
        public TextView title;
        public TextView content;
    }

    /**
     * to download dialog click listener.
     */
    private View.OnClickListener mOnToDownLoadDialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Queues the pending download recorded by doMessageItemClick. The dialog is dismissed
            // whether or not a download manager exists.
            if (mIMDownloadManager != null) {
                mIMDownloadManager.addDownloadQueue(mToDownloadMsg, mToDownloadUrl);
            }

            mToDownLoadDialog.dismiss();
        }
    };

    /**
     * Dispatches clicks by view id. A content click reads the holder stored under the content
     * layout's keyed tag. A status icon click reads the msg.i stored under the status view's keyed
     * tag and opens the resend dialog.
     */
    private View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.msl_chat_item_msg_content_layout) {
                L.debug("dbg : onItemClick content layout");
                Object obj = v.getTag(id);
                // The instanceof check also covers a missing tag.
                if (obj instanceof ViewHolder) {
                    ViewHolder vh = (ViewHolder) obj;
                    MsgG msg = vh.msg;

                    int viewType = getItemViewTypeByObject(msg);
                    if (viewType == IT_MY || viewType == IT_OTHER) {
                        doMessageItemClick(v, msg, viewType);
                    }
                }
            } else if (id == R.id.msl_chat_item_msg_status) {
                Object obj = v.getTag(id);

                if (!(obj instanceof String)) {
                    L.debug("dbg : message status msg.i is null");
                    return;
                }
                mSendAgainId = (String) obj;

                L.debug("dbg : message status send again index : {}", mSendAgainId);
                mFullScreenDialog.setOnSendAgainClickListener(onSendAgainClickListener);
                mFullScreenDialog.show();
            }
        }
    };

    private View.OnClickListener onSendAgainClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes mSendAgainId to ims.doReSms. When ims is null or ims.Srvs().isUsrLi() is
            // false, a "connecting to server" toast appears and nothing is sent. Exceptions are
            // printed, and the dialog closes on every path.
            if (!TextUtils.isEmpty(mSendAgainId)) {
                try {
                    if (ims == null || !ims.Srvs().isUsrLi()) {
                        Toast.makeText(ctx, "正在连接服务器...", Toast.LENGTH_SHORT).show();
                        mFullScreenDialog.dismiss();
                        return;
                    }

                    mFullScreenDialog.dismiss();
                    ims.doReSms(mSendAgainId);
                    L.debug("dbg : message send again invoke!");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mFullScreenDialog.dismiss();
        }
    };

    private View.OnClickListener onFileOpenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the chosen file with the MIME type guessed from mCurrentFileName. When no app
            // can handle it, ActivityNotFoundException shows an "unrecognised file type" toast and
            // the dialog stays open.
            try {
                File file = new File(mCurrentFilePath);
                if (!file.exists() || TextUtils.isEmpty(mCurrentFileName)) {
                    Toast.makeText(ctx, "文件已不存在", Toast.LENGTH_SHORT).show();
                }

                IMFileUtils.openFile(ctx, Uri.fromFile(file), IMFileUtils.getMimeType(mCurrentFileName));
                mDialogForFileMessage.dismiss();
            } catch (ActivityNotFoundException anfe) {
                anfe.printStackTrace();
                Toast.makeText(ctx, "无法识别的文件类型", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loading waits until scrolling stops, then covers the last window reported by onScroll.
        if (scrollState == SCROLL_STATE_IDLE) {
            loadData(mFirstVisibleItem, mVisibleItemCount);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        mFirstVisibleItem = firstVisibleItem;
        mVisibleItemCount = visibleItemCount;

        // The first callback that has visible rows loads the bottom visibleItemCount rows. Every
        // later callback only records the window.
        if (isFirstEnter && visibleItemCount > 0) {
            loadData(totalItemCount - visibleItemCount, visibleItemCount);

            L.debug("dbg : isFirstEnter, firstVisibleItem : {}, visibleItemCount : {}, totalItemCount : {}",
                            firstVisibleItem, visibleItemCount, totalItemCount);

            isFirstEnter = false;
        }
    }

    private void loadData(int firstVisibleItem, int visibleItemCount) {
        try {
            // Walks from the last visible row up to mInvisibleItemCount rows above the first,
            // stopping below index 0. For example, first 10 and count 5 visit rows 14 down to 6.
            // The loop ends at the first index outside the list, so a start index past the end
            // processes nothing.
            for (int i = (firstVisibleItem + visibleItemCount - 1); i >= (firstVisibleItem - mInvisibleItemCount) && i >= 0 && i < mss.size(); i--) {
                // Separators are skipped, and text messages fall through the switch without any
                // work.
                if (mss.get(i) instanceof String) {
                    continue;
                }

                MsgG msg = (MsgG) mss.get(i);
                int type = getItemViewType(i);
                switch (msg.t) {
                    case 0:
                        break;
                    case 2:
                        loadImg(msg, type);
                        break;
                    case 3:
                        loadFile(msg, type);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A cache hit writes straight to the row. Otherwise the user's own images come from the local
     * path, falling back to a download, and other members' images come from the cached download or
     * a new one.
     */
    private void loadImg(MsgG msg, int type) {
        FInfo fInfo = getFInfo(msg);
        if (fInfo != null) {
            ImageLoader.BitmapData bd = mImageLoader.getBitmapFromMemoryCache(msg.i);

            if (bd != null && bd.getBitmap() != null) {
                setBitmapWithTag(msg.i, bd.getBitmap());
            } else if (type == IT_MY) {
                loadBitmapByPath(msg.i, fInfo.getPath(), fInfo.getUrl());
            } else {
                loadBitmapByUrl(msg.i, fInfo.getUrl());
            }
        }
    }

    /**
     * Acts only when the row for msg.i is attached. Image files get a 150 by 150 thumbnail decoded
     * from the local or cached path and stored in the shared cache under msg.i; other files get a
     * type icon.
     */
    private void loadFile(MsgG msg, int type) {
        FInfo fInfo = getFInfo(msg);
        String key = msg.i;
        ViewHolder2Message vh2Message = getViewHolder2Message(key);

        if (fInfo != null && vh2Message != null) {
            String path;
            if (type == IT_MY) {
                path = fInfo.getPath();
            } else {
                path = IMFileUtils.getFileCachePath(fInfo.getUrl());
            }

            String fileType = IMFileUtils.getMimeType(fInfo.getName());
            if (fileType != null && fileType.contains("image")) {
                if (TextUtils.isEmpty(path)) {
                    vh2Message.fileIcon.setImageDrawable(mDefaultDrawable);
                } else {
                    ImageLoader.BitmapData bd = mImageLoader.getBitmapFromMemoryCache(key);
                    if (bd != null && bd.getBitmap() != null) {
                        vh2Message.fileIcon.setImageBitmap(bd.getBitmap());
                    } else {
                        bd = ImageLoader.decodeSampledBitmapFromPath(path, 150, 150);
                        if (bd != null && bd.getBitmap() != null) {
                            mImageLoader.addBitmapToMemoryCache(key, bd);
                            vh2Message.fileIcon.setImageBitmap(bd.getBitmap());
                        } else {
                            vh2Message.fileIcon.setImageDrawable(mDefaultDrawable);
                        }
                    }
                }
            } else {
                vh2Message.fileIcon.setImageDrawable(IMFileUtils.getFileDrawable(
                        ctx.getResources(), fileType));
            }
        }
    }

    private void loadBitmapByPath(String key, String path, String url) {
        // When the local path is empty or the file does not exist, falls back to downloading from
        // url if one is given.
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            saveBitmapByKey(key, path);
        } else if (url != null) {
            downloadBitmap(key, url);
        }
    }

    private void loadBitmapByUrl(String key, String url) {
        String path = IMFileUtils.getFileCachePath(url);
        if (path == null) {
            L.debug("dbg : message img loadBitmap null, download, key(msg.i) : {}, url : {}",
                    key, url);

            downloadBitmap(key, url);
        } else {
            L.debug("dbg : message img loadBitmap not null, saveBitmap, key(msg.i) : {}, url : {}, path : {}",
                    key, url, path);

            saveBitmapByKey(key, path);
        }
    }

    private void downloadBitmap(final String key, final String url) {
        // Passes url to H.doGet with an HCacheCallback. The data string given to onSuccess is
        // treated as a file path and decoded.
        H.doGet(ctx, url, Args.A("_hc_", "I"), new HCallback.HCacheCallback() {
            @Override
            public void onSuccess(CBase c, HResp res, String data) throws Exception {
                L.debug("dbg : message img download success, key(msg.i) : {}, url : {}, path : {}",
                        key, url, data);
                // The adapter is notified before decoding, and saveBitmapByKey then writes into
                // the row directly if it is attached.
                notifyDataSetChanged();
                saveBitmapByKey(key, data);
            }

            @Override
            public void onError(CBase c, String cache, Throwable err) throws Exception {
                L.debug("dbg : message img download fail, key(msg.i) : {}, url : {}",
                        key, url);
            }
        });
    }

    /**
     * Decodes path within maxWidth by maxHeight and replaces the result with a copy rounded at
     * radius 40. It then caches that copy under key and shows it in the attached row. On a decode
     * failure the row gets the placeholder and null is returned.
     */
    private Bitmap saveBitmapByKey(String key, String path) {
        Bitmap bitmap = null;

        ImageLoader.BitmapData bd = ImageLoader.decodeSampledBitmapFromPath(path, maxWidth, maxHeight);
        if (bd != null && bd.getBitmap() != null) {
            Bitmap temp = bd.getBitmap();
            Bitmap bitmap2 = Util.toRoundCorner(temp, 40);
            bd.setBitmap(bitmap2);
            // The original is recycled only after toRoundCorner has produced the copy that is
            // stored.
            temp.recycle();
            System.gc();

            mImageLoader.addBitmapToMemoryCache(key, bd);
            setBitmapWithTag(key, bd.getBitmap());
            bitmap = bd.getBitmap();
        } else {
            setBitmapWithTag(key, null);
        }

        return bitmap;
    }

    private ViewHolder2Message getViewHolder2Message(String key) {
        // findViewWithTag compares tags with equals against the plain tag on contentLayout. A row
        // that is scrolled out of view, or not yet bound for this key, gives null.
        View v = lv.findViewWithTag(key);
        if (v != null) {
            Object obj = v.getTag(R.id.msl_chat_item_msg_content_layout);

            if (obj instanceof ViewHolder2Message) {
                return (ViewHolder2Message) obj;
            }
        }

        return null;
    }

    private void setBitmapWithTag(String key, Bitmap bitmap) {
        ViewHolder2Message vh = getViewHolder2Message(key);

        if (vh != null) {
            // A null bitmap puts the placeholder in the row.
            if (bitmap == null) {
                vh.photo.setImageDrawable(mDefaultDrawable);
            } else {
                vh.photo.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * 判断是否存在相同的项，参考{@link MsgG#i}。
     */
    private int getSameMsg(MsgG mg) {
        // Separator entries are skipped. An exception during the comparison stops the scan and
        // returns -1.
        for (int i = 0; i < mss.size(); i++) {
            try {
                if (mss.get(i) instanceof MsgG) {
                    MsgG m = (MsgG) mss.get(i);
                    if (m.i.equals(mg.i)) {
                        return i;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        return -1;
    }

    /**
     * Replaces an existing message at its current index without touching last. If its row is
     * attached, the row is rebound directly and the list is not notified. A new message is
     * appended, preceded by a separator when it is more than 60,000 ms after last, and the list
     * then scrolls to the bottom and is notified.
     */
    public void add(MsgG mg) {
        // 判断是否存在相同的项，存在则替换之
        int index = getSameMsg(mg);
        if (-1 < index && index < mss.size()) {
            mss.set(index, mg);

            int type = getItemViewTypeByObject(mg);
            if (type == IT_MY || type == IT_OTHER) {
                ViewHolder2Message vh = getViewHolder2Message(mg.i);
                if (vh != null) {
                    try {
                        showContent(vh, mg, type);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            if (mg.time - last > (60 * 1000)) {
                last = mg.time;
                mss.add(Utils.tmsg(last, true));
            }

            mss.add(mg);

            // toBottom posts its selection, so it runs after notifyDataSetChanged below has
            // updated the row count.
            toBottom();
            notifyDataSetChanged();
        }
    }

    public void toBottom() {
        lv.post(new Runnable() {
            @Override
            public void run() {
                // Selects the last row; the index is -1 when the list is empty.
                lv.setSelection(mss.size() - 1);
            }
        });
    }

    public void setImSrv(ImSrv imSrv) {
        // Until this is called, resend only shows a toast.
        this.ims = imSrv;
    }
}
