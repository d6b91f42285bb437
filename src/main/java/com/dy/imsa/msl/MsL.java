/*
 * Layout that lists recent conversations read from the local database and keeps the list in step
 * with the chat service. init must run after the child views exist: it looks them up, builds the
 * list, then registers broadcast receivers and binds to ImSrv. Once bound, the service status
 * decides whether the connecting notice is shown, and SRVS_CHANGE broadcasts re-check it. ON_IMC,
 * ON_NMB and ON_SME broadcasts rebuild the list, and unregRec undoes the registrations and the
 * binding.
 */
package com.dy.imsa.msl;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dy.imsa.R;
import com.dy.imsa.srv.ImBinder;
import com.dy.imsa.srv.ImDbI;
import com.dy.imsa.srv.ImSrv;
import com.dy.imsa.srv.ImTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 最近会话列表.
 * <br>最近会话需要打开界面初始化<br>
 * <br>首次获取最近会话信息通过sql搜索<br>
 * <br>有新消息收到的时候发起sql搜索刷新消息列表<br>
 */
public class MsL extends RelativeLayout implements ServiceConnection, View.OnClickListener {

	private static Logger	L	= LoggerFactory.getLogger(MsL.class);

	protected ListView			msv;
	protected RelativeLayout	infoc;
	protected TextView			info;
	protected ImageView iv_user;
	protected ImageView iv_search;
	protected MslAdapter		msv_ma;
	protected Context			ctx;
	protected LocalBroadcastManager		lbm;
	/**
	 * Set only once the service connection arrives; null before that, so srvs_change ignores
	 * broadcasts until then.
	 */
	protected ImSrv				ims;
	protected boolean			registered;
	/**
	 * Title bar color handed to each new adapter; a change takes effect at the next refresh.
	 */
	protected String			color;

	protected BroadcastReceiver	srvs_change	= new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent it) {
			if (ims != null) { showStatus(ims.Srvs()); }
		}
	};
	protected BroadcastReceiver	on_imc		= new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctx, Intent it) {
			refresh();
		}
	};

	public MsL(Context context, AttributeSet attrs, int defStyleAttr) {

		super(context, attrs, defStyleAttr);
	}

	public MsL(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	public MsL(Context context) {

		super(context);
	}

	public void init() {
		msv = (ListView) this.findViewById(R.id.msl_ms);
		infoc = (RelativeLayout) this.findViewById(R.id.msl_info_c);
		info = (TextView) this.findViewById(R.id.msl_info);
		iv_user = (ImageView) this.findViewById(R.id.msl_user);
		iv_search = (ImageView) this.findViewById(R.id.msl_search);
		this.ctx = this.getContext();
		this.lbm = LocalBroadcastManager.getInstance(this.ctx);

        iv_user.setOnClickListener(this);
        iv_search.setOnClickListener(this);

        refresh();
		regRec();
	}

	protected void showInfo(String t) {
		this.info.setText(t);
	}

	protected void hideInfo() {
	}

	protected void showStatus(ImTask t) {
		// Only a status of 31 skips the connecting text.
		if (t.getUsrs() == 31) hideInfo();
		else showInfo("连接中");
	}

	public void refresh() {
		// Each refresh queries the database again and replaces the adapter and item listener
		// instead of updating the old adapter.
		this.msv_ma = new MslAdapter(this.getContext(), ImDbI.loadDb_(this.getContext()).listMsgG(), this);
		this.msv_ma.setTitleBarColor(this.color);
		this.msv.setAdapter(this.msv_ma);
		this.msv.setOnItemClickListener(this.msv_ma);
	}

	@Override
	public void onServiceConnected(ComponentName cn, IBinder ib) {
		this.ims = ((ImBinder) ib).im();
		L.debug("on service connected->current server status is {}", this.ims.Srvs());
		showStatus(this.ims.Srvs());
		refresh();
	}

	@Override
	public void onServiceDisconnected(ComponentName cn) {}

    @Override
    public void onClick(View v) {
        // Both the user and search icons only show this toast.
        Toast.makeText(getContext(),"正努力研发中...", Toast.LENGTH_SHORT).show();
    }

    public void regRec() {
		// The flag keeps a second call from registering the receivers and binding the service
		// twice; unregRec clears it.
		if (!this.registered) {
			this.lbm.registerReceiver(this.srvs_change, new IntentFilter("SRVS_CHANGE"));
			this.lbm.registerReceiver(this.on_imc, new IntentFilter("ON_IMC"));
			// The same receiver is registered under three filters, so any of these three actions
			// triggers a refresh.
			this.lbm.registerReceiver(this.on_imc, new IntentFilter("ON_NMB"));
			this.lbm.registerReceiver(this.on_imc, new IntentFilter("ON_SME"));
			// BIND_AUTO_CREATE creates the service if needed; onServiceConnected then fills ims
			// and refreshes.
			this.ctx.bindService(new Intent(this.ctx, ImSrv.CLS), this, Context.BIND_AUTO_CREATE);
			this.registered = true;
		}
	}

	public void unregRec() {
		this.lbm.unregisterReceiver(this.srvs_change);
		this.lbm.unregisterReceiver(this.on_imc);
		this.lbm.unregisterReceiver(this.on_imc);
		this.lbm.unregisterReceiver(this.on_imc);
		this.ctx.unbindService(this);
		this.registered = false;
	}

	public ImSrv IMS() {

		return this.ims;
	}

	public void setTitleBarColor(String color) {
		this.color = color;
	}
}
