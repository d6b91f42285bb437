/*
 * Adapter that renders a list of message groups as MslItemN rows and, on a row tap, opens
 * MslChatAty with that group and the title bar color as extras.
 */
package com.dy.imsa.msl;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.dy.imsa.R;
import com.dy.imsa.srv.ImDbI;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MslAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private static final Logger L = LoggerFactory.getLogger(MslAdapter.class);

	protected List<ImDbI.MsgG> mss;
	protected Context ctx;
	protected MsL msl;
	protected String color;

	public MslAdapter(Context ctx, List<ImDbI.MsgG> mss, MsL msl) {
		this.ctx = ctx;
		this.mss = mss;
		this.msl = msl;
	}

	@Override
	public int getCount() {
		return this.mss.size();
	}

	@Override
	public Object getItem(int idx) {

		return this.mss.get(idx);
	}

	@Override
	public long getItemId(int idx) {

		// Derived from the group key's hashCode rather than from the position.
		return this.mss.get(idx).id_g.hashCode();
	}

	@Override
	public View getView(int idx, View cv, ViewGroup pv) {

		// Recycled rows are reused; only newly inflated rows receive the MsL reference, and every
		// row is refilled from its group.
		MslItemN tv = (MslItemN) cv;

		if (tv == null) {
			tv = (MslItemN) LayoutInflater.from(this.ctx).inflate(R.layout.msl_item_n, pv, false);
			tv.setMsl(this.msl);
		}

		tv.update(this.mss.get(idx));

		return tv;
	}

	public void setTitleBarColor(String color) {
		this.color = color;
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int idx, long l) {

		Intent it = new Intent(this.ctx, MslChatAty.class);
		// "MG" and "color" are the extra keys the chat activity receives; color is null unless
		// setTitleBarColor ran.
		it.putExtra("MG", this.mss.get(idx));
		it.putExtra("color", this.color);
		L.debug("MG : {}", this.mss.get(idx));

		this.ctx.startActivity(it);
	}

}
