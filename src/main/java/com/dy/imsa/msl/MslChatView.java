/*
 * Displays and drives a single conversation, the MsgG passed to init, inside a RelativeLayout.
 * init looks up the child views and wires their listeners, then calls regRec, which binds to ImSrv
 * and registers local broadcast receivers, and then refresh, which loads the conversation's
 * messages from ImDbI into a new MslChatAdapter2. Each send method needs a connected service whose
 * Srvs().isUsrLi() is true; otherwise it shows a "connecting" toast and title. Messages that
 * arrive or change later come back through the receivers, which reload the record by message id
 * and hand it to the adapter. init must run after the layout is inflated, and unregRec must be
 * paired with an earlier regRec.
 */
package com.dy.imsa.msl;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dy.imsa.R;
import com.dy.sso.bean.SsoDataUsr;
import com.dy.sso.bean.SsoDataUsrAttrs;
import com.dy.imsa.srv.ImBinder;
import com.dy.imsa.srv.ImDbI;
import com.dy.imsa.srv.ImDbI.MsgG;
import com.dy.imsa.srv.ImSrv;
import com.dy.imsa.util.IMDownloadManager;
import com.dy.imsa.util.IMFileUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.apache.http.entity.ContentType;
import org.apache.http.util.TextUtils;
import org.cny.awf.net.http.f.F;
import org.cny.awf.net.http.f.FInfo;
import org.cny.awf.net.http.f.FPis;
import org.cny.jwf.im.Msg;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own TextWatcher to swap the add and send buttons, as the click listener for the
 * input bar and tool panel, and as the ServiceConnection that supplies ims.
 */
public class MslChatView extends RelativeLayout implements TextWatcher,
        View.OnClickListener,
        ServiceConnection {

    private final static org.slf4j.Logger L = LoggerFactory
            .getLogger(MslChatView.class);

    /**
     * Message list; touching it hides the keyboard and the tool panel.
     */
    protected ListView cls;
    protected boolean mIsFirstEnter;

    protected RelativeLayout topBar;
    protected LinearLayout bottom;

    protected ImageButton ib_send, ib_add, ib_face;

    protected EditText input;

    protected Context ctx;
    protected TextView title;

    /**
     * Shown only for group conversations; doGroupBtn decides this from mg.isGrp().
     */
    protected ImageView groupBtn;//群设置按钮

    // register
    protected boolean registered;

    /**
     * refresh hands this to each new adapter it builds, so a manager set after init only takes
     * effect at the next refresh.
     */
    private IMDownloadManager mIMDownloadManager;

    // adapter
    protected MslChatAdapter2 mca;

    // model
    protected MsgG mg, mine;
    /**
     * Message list for mg.id_g, reloaded on each refresh and shared with the adapter built from
     * it.
     */
    protected List<MsgG> mss;

    // tools
    protected LinearLayout tools;
    /**
     * takePhoto and sendFile are routed to onClick, where they fall through to the last branch and
     * only show a toast.
     */
    protected LinearLayout sendPhoto, takePhoto, sendFile;

    // sql db
    protected ImDbI db;
    /**
     * Every receiver field below is registered through this manager in regRec and removed in
     * unregRec.
     */
    protected LocalBroadcastManager lbm;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; each send path and the
     * group button check it before use.
     */
    protected ImSrv ims;

    /**
     * Registered on a fixed action with no conversation id, so download progress from any
     * conversation reaches this view. Only type 3 entries are handled, and each is passed to add
     * before its rate is pushed to the adapter.
     */
    protected BroadcastReceiver im_download_process = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            MsgG msg = (MsgG) intent.getSerializableExtra("im_download_data");
            if (msg.t == 3) {
                mca.add(msg);
                mca.updateFileUploadRate(msg);
            }
        }
    };

    /**
     * Final download result: also not keyed by conversation, and only type 3 entries are forwarded
     * to the adapter.
     */
    protected BroadcastReceiver im_download_result = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            MsgG msg = (MsgG) intent.getSerializableExtra("im_download_data");
            if (msg.t == 3) {
                mca.add(msg);
            }
        }
    };

    /**
     * Incoming message for this conversation. The broadcast carries only the message id, so the
     * full record is read back from the database, marked read and given status 2 before it is
     * added to the list.
     */
    protected BroadcastReceiver on_imc_s = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            Msg m = (Msg) intent.getSerializableExtra("msg");
            MsgG mg = db.findByMid(m.i);
            L.debug("收到消息 : {}", mg.c.toString());
            db.markReaded(mg.a);
            mg.status = 2;
            mca.add(mg);
        }
    };

    /**
     * Send confirmation for this conversation: re-reads the stored record so the adapter shows its
     * updated state.
     */
    protected BroadcastReceiver on_imc_sme = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            Msg m = (Msg) intent.getSerializableExtra("msg");
            MsgG mg = db.findByMid(m.i);
            L.debug("dev : message send success！");
            mca.add(mg);
        }
    };

    /**
     * Updates the title suffix on a server state change. With no service the suffix is "(未连接)".
     * For type "USR", a logged-in user clears the suffix and gets a toast; otherwise it shows
     * "(正在连接...)". Any other type is ignored while the service is bound.
     */
    protected BroadcastReceiver on_srv_cg = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (ims == null)
                updateTitle("(未连接)");
            else if ("USR".equals(intent.getStringExtra("type")))
                if (ims.Srvs().isUsrLi()) {
                    updateTitle("");
                    Toast.makeText(getContext(), "连接成功", Toast.LENGTH_SHORT).show();
                } else {
                    updateTitle("(正在连接...)");
                }
        }
    };

    /**
     * A saved image (type 2) or file (type 3): the stored content bytes are parsed as FInfo JSON,
     * and only when that parse yields an object is the broadcast's status copied onto the record
     * and the record added. Any exception, such as a missing extra or an unknown id, is caught so
     * the receiver does not fail.
     */
    protected BroadcastReceiver on_imc_sfc = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            try {
                Msg m = (Msg) intent.getSerializableExtra("msg");
                MsgG mg = db.findByMid(m.i);
                if (mg.t == 2) {
                    L.debug("图片本地保存广播 ！");
                    String str = new String(mg.c);
                    FInfo fInfo = FInfo.fromJson(str);
                    if (fInfo != null) {
                        L.debug("图片本地保存路径 : {}, m status : {}, mg status : {}", fInfo.getPath(), m.status, mg.status);
                        mg.status = m.status;
                        mca.add(mg);
                    }
                }
                if (mg.t == 3) {
                    String str = new String(mg.c);
                    FInfo fInfo = FInfo.fromJson(str);
                    if (fInfo != null) {
                        L.debug("文件本地保存路径 : {}, url : {}", fInfo.getPath(), fInfo.getUrl());
                        mg.status = m.status;
                        mca.add(mg);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Upload progress: copies rate and status from the broadcast message onto the stored record
     * and routes it to the image or file progress update by type; other types are ignored.
     */
    protected BroadcastReceiver on_imc_smp = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            Msg m = (Msg) intent.getSerializableExtra("msg");
            MsgG mg = db.findByMid(m.i);
            if (mg.t == 2) {
                mg.rate = m.rate;
                mg.status = m.status;
                mca.updateImageUploadRate(mg);
            } else if (mg.t == 3) {
                mg.rate = m.rate;
                mg.status = m.status;
                mca.updateFileUploadRate(mg);
            }
        }
    };

    /**
     * The constructors only delegate to the superclass; no view is looked up until init.
     */
    public MslChatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MslChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MslChatView(Context context) {
        super(context);
    }

    /**
     * Must be called once the layout's children exist, since every findViewById here assumes they
     * do, and it must run before the first measure pass because onMeasure uses the adapter that
     * refresh creates.
     */
    public void init(MsgG mg) {
        this.mg = mg;
        this.ctx = getContext();
        db = ImDbI.loadDb_(ctx);
        mine = db.findMine();

        // get all view and init them

        topBar = (RelativeLayout) findViewById(R.id.msl_chat_head);
        cls = (ListView) findViewById(R.id.msl_chat_ls);

        input = (EditText) findViewById(R.id.msl_chat_input);

        ib_add = (ImageButton) findViewById(R.id.msl_chat_add);
        ib_face = (ImageButton) findViewById(R.id.msl_chat_face);
        ib_send = (ImageButton) findViewById(R.id.msl_chat_send);

        bottom = (LinearLayout) findViewById(R.id.msl_chat_bottom);
        title = (TextView) findViewById(R.id.msl_chat_head_t);

        tools = (LinearLayout) findViewById(R.id.msl_chat_tools);
        sendPhoto = (LinearLayout) findViewById(R.id.msl_chat_tool_send_photo);
        takePhoto = (LinearLayout) findViewById(R.id.msl_chat_tool_take_photo);
        sendFile = (LinearLayout) findViewById(R.id.msl_chat_tool_send_file);

        groupBtn = (ImageView) findViewById(R.id.msl_chat_group_btn);
        doGroupBtn(mg);

        // Returning false leaves the touch to the list, so scrolling still works; performClick
        // keeps click handling for accessibility.
        cls.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                tools.setVisibility(View.GONE);
                v.performClick();
                return false;
            }
        });

        // begin register to broadcast manager
        lbm = LocalBroadcastManager.getInstance(getContext());

        // others
        input.addTextChangedListener(this);
        // Returning false lets the EditText still take focus and place the cursor.
        input.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tools.setVisibility(View.GONE);
                return false;
            }
        });
        // onClick tells these sources apart by identity, so any other view registered here gets
        // the fallback toast.
        ib_send.setOnClickListener(this);
        ib_add.setOnClickListener(this);
        ib_face.setOnClickListener(this);
        takePhoto.setOnClickListener(this);
        sendFile.setOnClickListener(this);

        mIsFirstEnter = true;
        // regRec comes before refresh so that binding starts and the title shows the connecting
        // state while the list loads.
        regRec();
        refresh();

    }

    /**
     * For a one-to-one chat, the user_data JSON in ImSrv.mData is parsed only to log whether the
     * account has the HELP/ROLE attribute, and the button is hidden. A parse failure, or an empty
     * attribute list making get(0) throw, leaves sdua null and skips the check. For a group, the
     * button opens MslChatGroupAty.
     */
    private void doGroupBtn(final MsgG mg) {
        if (!mg.isGrp()) {
            Object obj = ImSrv.mData.get("user_data");
            if (obj != null && obj instanceof String) {
                SsoDataUsrAttrs sdua = null;
                try {
                    Gson gson = new Gson();
                    SsoDataUsr sdu = gson.fromJson(obj.toString(),
                            new TypeToken<SsoDataUsr>() {
                            }.getType());
                    sdua = sdu.getAttrs().get(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (sdua != null) {
                    L.debug("dev : title, find UserData, str : {}", sdua.toString());
                    String a_key = sdua.getA_key();
                    String type = sdua.getType();
                    if (!TextUtils.isEmpty(a_key) && !TextUtils.isEmpty(type)) {
                        if (a_key.equals("HELP") && type.equals("ROLE")) {
                            L.debug("dev : title, 此账号是助学老师");
                        }
                    }
                }
            } else {
                L.debug("dev : title, Don't find UserData!");
            }
            groupBtn.setVisibility(View.GONE);
        } else {
            groupBtn.setVisibility(View.VISIBLE);
            groupBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ims == null) {
                        Toast.makeText(getContext(), "等待连接", Toast.LENGTH_SHORT).show();
                    } else {
                        // The activity gets the conversation, the current user's id_g and the
                        // service's "SRV-I" metadata; the null check above ensures ims exists
                        // here.
                        Intent intent = new Intent(MslChatView.this.getContext(), MslChatGroupAty.class);
                        intent.putExtra("mg", mg);
                        intent.putExtra("myId", mine.id_g);
                        intent.putExtra("srvI", ims.getInfo().metaData.getString("SRV-I"));
                        L.debug("click groupID : {}", mg.id_g);
                        MslChatView.this.getContext().startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Does nothing until ImSrv.SRV exists. For each message with status 8 that the service no
     * longer has in its sending set, it writes status 32 to the database only; the MsgG objects in
     * the list keep their old status.
     */
    private void checkMsgStatus(List<MsgG> msgs) {
        if (ImSrv.SRV == null)
            return;
        for (MsgG msg : msgs) {
            if (msg.status == 8) {
                if (ImSrv.SRV.findSending(msg.i) == null)
                    db.update(msg.i, 32);
            }
        }
    }

    public void setIMDownloadManager(IMDownloadManager mIMDownloadManager) {
        this.mIMDownloadManager = mIMDownloadManager;
    }

    /**
     * Builds a fresh adapter on every call; if the service is not yet bound, mca gets a null ImSrv
     * and onServiceConnected supplies it later.
     */
    public void refresh() {
        mss = this.db.listMsgGs(mg.id_g);
        checkMsgStatus(mss);
        db.markReaded(mg.id_g);
        mca = new MslChatAdapter2(this.getContext(), cls, mss, mg, mine,
                mIMDownloadManager);
        mca.setImSrv(ims);
        cls.setAdapter(mca);
        cls.setOnScrollListener(mca);
        // 跳到基准线
        L.debug("isFirstCenter : {}", mIsFirstEnter);
        // Posted so the fixed selection index 130 is applied after the list has laid out the new
        // adapter.
        cls.post(new Runnable() {
            @Override
            public void run() {
                cls.setSelection(130);
            }
        });
    }

    /**
     * The suffix is appended to the conversation alias, e.g. alias "Study" with "(未连接)" gives
     * "Study(未连接)"; an empty suffix shows the alias alone.
     */
    public void updateTitle(String msg) {
        title.setText(mg.alias_g + msg);
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0); // 强制隐藏键盘
    }

    /**
     * Non-empty text shows send in place of add; clearing the input, as sendText does, restores
     * add. INVISIBLE rather than GONE keeps the bar's layout stable.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (input.getText().length() > 0) {
            ib_add.setVisibility(View.INVISIBLE);
            ib_send.setVisibility(View.VISIBLE);
        } else {
            ib_send.setVisibility(View.INVISIBLE);
            ib_add.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Any edit closes the tool panel.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        tools.setVisibility(View.GONE);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * A proposed height smaller than the current one means the view is shrinking, e.g. from 1800
     * to 1100 pixels, so the list is scrolled to the bottom before measuring.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int proposedheight = MeasureSpec.getSize(heightMeasureSpec);

        final int actualHeight = getHeight();

        if (actualHeight > proposedheight) {
            // 表示 软键盘显示。
            mca.toBottom();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    /**
     * Empty input does nothing. When connected, doSms returns the new message id, and the stored
     * record is added right away instead of waiting for a broadcast; the local mg here is that
     * record and hides the conversation field.
     */
    public void sendText() {
        if (input.getText().length() >= 1) {
            if (ims == null || !ims.Srvs().isUsrLi()) {
                Toast.makeText(getContext(), "正在连接服务器...", Toast.LENGTH_SHORT)
                        .show();
                updateTitle("(正在连线...)");
            } else {
                String text = input.getText().toString();
                String id = ims.doSms(mg.id_g, text);
                MsgG mg = db.findByMid(id);

                mca.add(mg);
                input.setText("");
            }
        }
    }

    /**
     * The stream is opened from the uri, while picPath only supplies the name and content type:
     * "/x/a.png" gives fileName "a.png" and type "image/png". A path with no dot makes lastIndexOf
     * return -1, so the whole path becomes the subtype. Unlike sendText, this method adds nothing
     * to the adapter itself.
     */
    public void sendImg(Uri uri, String picPath) {
        if (uri != null) {
            if (ims == null || !ims.Srvs().isUsrLi()) {
                Toast.makeText(getContext(), "正在连接服务器...", Toast.LENGTH_SHORT)
                        .show();
                updateTitle("(正在连线...)");
            } else {
                try {
                    String fileName;
                    ContentType ct;
                    if (picPath == null) {
                        fileName = "unFound";
                        ct = ContentType.DEFAULT_BINARY;
                    } else {
                        int nameIndex = picPath.lastIndexOf("/");
                        fileName = picPath.substring(nameIndex + 1);
                        L.debug("fileName : {}", fileName);
                        int typeIndex = picPath.lastIndexOf(".");
                        String fileType = picPath.substring(typeIndex + 1);
                        L.debug("fileType : {}", fileType);
                        ct = ContentType.create("image/" + fileType);
                    }
                    InputStream is = ctx.getContentResolver().openInputStream(uri);
                    FPis fPis = F.create("file", fileName, ct, true, is);
                    ims.doSms(mg.id_g, 2, fPis);
                    tools.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the bitmap as type 2 with caching on; as with sendImg, no entry is added to the
     * adapter here.
     */
    public void sendImgByBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            if (ims == null || !ims.Srvs().isUsrLi()) {
                Toast.makeText(getContext(), "正在连接服务器...", Toast.LENGTH_SHORT)
                        .show();
                updateTitle("(正在连线...)");
            } else {
                try {
                    FPis fPis = F.create("file", bitmap);
                    fPis.setCached(true);
                    ims.doSms(mg.id_g, 2, fPis);
                    tools.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The uri's path is read as a filesystem path, so only a uri whose path names an existing file
     * gets past the exists check. fileName is only logged; picPath sets the MIME type, with
     * default binary when it is null.
     */
    public void sendFile(Uri uri, String picPath) {
        if (uri != null) {
            if (ims == null || !ims.Srvs().isUsrLi()) {
                Toast.makeText(getContext(), "正在连接服务器...", Toast.LENGTH_SHORT)
                        .show();
                updateTitle("(正在连线...)");
            } else {
                try {
                    String fileName;
                    ContentType ct;
                    if (picPath == null) {
                        ct = ContentType.DEFAULT_BINARY;
                    } else {
                        int nameIndex = picPath.lastIndexOf("/");
                        fileName = picPath.substring(nameIndex + 1);
                        L.debug("fileName : {}", fileName);
                        ct = ContentType.create(IMFileUtils.getMimeType(picPath));
                    }
                    L.debug("file uri get path: {}", uri.getPath());
                    File file = new File(uri.getPath());
                    if (file.exists()) {
                        long size = file.length();
                        L.debug("file size: {}", size);
                        // The limit is 100 * 1024 * 1024 = 104857600 bytes; a larger file is
                        // refused with a toast before anything is sent.
                        if (size > 100 * 1024 * 1024 /*100M*/) {
                            Toast.makeText(getContext(), "文件大小不能超过100M", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        FPis fPis = F.create("file", file);
                        fPis.setCt(ct);
                        fPis.setPath(uri.getPath());
                        // Unlike the image paths, file uploads are marked as not cached and carry
                        // their source path.
                        fPis.setCached(false);
                        ims.doSms(mg.id_g, 3, fPis);
                        tools.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(getContext(), "文件不存在", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clicking add toggles the tool panel: showing it hides the keyboard, and hiding it returns
     * focus to the input. Every unmatched source gets the "in development" toast.
     */
    @Override
    public void onClick(View v) {
        if (v == ib_send) {
            sendText();
        } else if (v == input) {
            tools.setVisibility(View.GONE);
        } else if (v == ib_add) {
            if (!tools.isShown()) {
                hideKeyboard();
                tools.setVisibility(View.VISIBLE);
            } else {
                input.requestFocus();
                tools.setVisibility(View.GONE);
            }
        } else {
            Toast.makeText(getContext(), "正努力研发中...", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Stores the service and passes it to the current adapter if refresh has already built one,
     * clears the title suffix and asks the service to check for unread messages.
     */
    @Override
    public void onServiceConnected(ComponentName cn, IBinder ib) {
        ims = ((ImBinder) ib).im();
        if (mca != null) {
            mca.setImSrv(ims);
        }
        L.debug("on service connected->current server status is {}", ims.Srvs());
        updateTitle("");
        ims.checkUnread();
    }

    /**
     * With ims null, later sends show the connecting toast instead of sending.
     */
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        this.ims = null;
        updateTitle("(未连接)");
    }

    /**
     * The registered flag makes repeated calls harmless. Actions suffixed with mg.id_g limit those
     * receivers to this conversation, while SRVS_CHANGE and the two download actions are global.
     */
    public void regRec() {
        if (!registered) {
            updateTitle("(正在连线...)");
            ctx.bindService(new Intent(ctx, ImSrv.CLS), this,
                    Context.BIND_AUTO_CREATE);

            lbm.registerReceiver(on_imc_s,
                    new IntentFilter("ON_IMC-A-" + this.mg.id_g));
            lbm.registerReceiver(on_imc_sme,
                    new IntentFilter("ON_SME-" + this.mg.id_g));
            lbm.registerReceiver(on_srv_cg, new IntentFilter("SRVS_CHANGE"));
            lbm.registerReceiver(on_imc_sfc,
                    new IntentFilter("ON_SFC-" + this.mg.id_g));
            lbm.registerReceiver(on_imc_smp,
                    new IntentFilter("ON_SMP-" + this.mg.id_g));

            lbm.registerReceiver(im_download_process,
                    new IntentFilter("im_download_process_action"));
            lbm.registerReceiver(im_download_result,
                    new IntentFilter("im_download_result_action"));

            registered = true;
        }
    }

    /**
     * Has no registered guard, so it must follow a matching regRec; unbindService throws
     * IllegalArgumentException for a connection that is not bound.
     */
    public void unregRec() {
        ctx.unbindService(this);
        lbm.unregisterReceiver(on_imc_s);
        lbm.unregisterReceiver(on_imc_sme);
        lbm.unregisterReceiver(on_srv_cg);
        lbm.unregisterReceiver(on_imc_sfc);
        lbm.unregisterReceiver(on_imc_smp);

        lbm.unregisterReceiver(im_download_process);
        lbm.unregisterReceiver(im_download_result);
        registered = false;
    }

    /*
     * from out activity to hidden bottom function layout
     */
    public void hideBottom() {
        // Hides the whole input bar, including the text field, buttons and tool panel.
        bottom.setVisibility(View.GONE);
    }

    /*
     * change action bar background color to blue
     */
    public void setTopBarColorBlue() {
        // Uses getResources().getColor, so the color comes straight from the resource
        // msl_head_bg2.
        topBar.setBackgroundColor(getResources().getColor(R.color.msl_head_bg2));
    }
}
