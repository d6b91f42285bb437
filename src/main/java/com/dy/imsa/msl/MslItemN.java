/*
 * Renders one conversation row: avatar, name, a one-line preview of the last message, its time and
 * an unread-count badge. Child views are looked up lazily on the first update, which also loads
 * the local user's own group record once from the shared database. The unread count is read
 * through the owning list, so setMsl should be called before update.
 */
package com.dy.imsa.msl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dy.imsa.R;
import com.dy.imsa.bean.Notify;
import com.dy.imsa.srv.ImDbI;

import org.cny.awf.util.Util;
import org.cny.awf.view.ImageView;
import org.cny.jwf.util.Utils;

/**
 * 消息列表项
 */
public class MslItemN extends RelativeLayout {

	protected ImageView avatar;
	protected TextView title;
	protected TextView text;
	protected TextView time;

	protected TextView notify;
	protected ImDbI.MsgG mg;
	protected ImDbI.MsgG mine;
	protected MsL msl;

	public MslItemN(Context context) {
		super(context);
	}

	@SuppressLint("NewApi")
	public MslItemN(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MslItemN(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

	}

	/**
	 * Uses avatar as the marker for initialization, so the lookups and the findMine query run once
	 * per view instance; the row's children must already be inflated.
	 */
	protected void chk_init() {
		if (avatar == null) {
			avatar = (ImageView) findViewById(R.id.msl_item_n_avatar);
			avatar.setShowTime(200);
			avatar.setRoundCorner(Util.dip2px(getContext(), 3f));
			title = (TextView) findViewById(R.id.msl_item_n_title);
			text = (TextView) findViewById(R.id.msl_item_n_text);
			time = (TextView) findViewById(R.id.msl_item_n_time);
			mine = ImDbI.loadDb_(getContext()).findMine();
			notify = (TextView) findViewById(R.id.msl_item_n_notify);
		}
	}

	public void update(ImDbI.MsgG mg) {
		this.chk_init();

		this.mg = mg;
		if (Util.isNoEmpty(this.mg.img_g)) {
			avatar.setUrl(this.mg.img_g);
		} else {
			avatar.clear();
		}
		title.setText(this.mg.alias_g);
		// A row with no sender name has no joined last message (see the left join in
		// ImDbI.listMsgG), so the preview is cleared.
		if (Util.isNoEmpty(this.mg.sender_g)) {
			String tc = "";
			// type 101 carries a JSON notification
			if (mg.t == 101) {
				try {
					Notify notify = Notify.fromJson(new String(mg.c));
					tc = notify.title;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				tc = new String(this.mg.c);
			}
			// Own messages are prefixed with 我, group messages with the sender's alias, and direct
			// chats show the bare preview; image and file messages show placeholder words instead
			// of their content.
			if (this.mg.s.equals(mine.id_g)) {
				if (this.mg.t == ImDbI.MT_TEXT) {
					text.setText("我: " + tc);
				} else if (this.mg.t == ImDbI.MT_IMG) {
					text.setText("我: 图片");
				} else if (this.mg.t == ImDbI.MT_FILE) {
					text.setText("我: 文件");
				}
			} else if (this.mg.isGrp()) {
				if (this.mg.t == ImDbI.MT_TEXT) {
					text.setText(this.mg.sender_g + ": " + tc);
				} else if (this.mg.t == ImDbI.MT_IMG) {
					text.setText(this.mg.sender_g + ": 图片");
				} else if (this.mg.t == ImDbI.MT_FILE) {
					text.setText(this.mg.sender_g + ": 文件");
				}
			} else {
				if (this.mg.t == ImDbI.MT_TEXT) {
					text.setText(tc);
				} else if (this.mg.t == ImDbI.MT_IMG) {
					text.setText("图片");
				} else if (this.mg.t == ImDbI.MT_FILE) {
					text.setText("文件");
				}
			}
		} else
			text.setText("");
		time.setText(Utils.tmsg(this.mg.time_g, false));

		// Any failure while counting, including a list that was never set, hides the badge instead
		// of breaking the row.
		try {
			Long unread = msl.ims.Db().sumNoReadMsg(this.mg.id_g);
			if (unread > 0) {
				this.notify.setText(unread + "");
				this.notify.setVisibility(View.VISIBLE);
			} else {
				this.notify.setText("");
				this.notify.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			this.notify.setVisibility(View.INVISIBLE);

		}
	}

	public void setMsl(MsL msl) {
		this.msl = msl;
	}
}
