/*
 * Callback that opens the chat screen after a lookup finishes: code 0 casts args to ImDbI.MsgG and
 * starts MslChatAty with it plus the isHide and color extras, while any other code shows a short
 * toast and logs args. The one-argument constructor leaves isHide false and color null.
 */
package com.dy.imsa.msl;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dy.imsa.srv.ImDbI;
import com.dy.imsa.srv.cb.HandleCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MslChatAtyStarter extends HandleCallback{
	private Logger L = LoggerFactory.getLogger(MslChatAtyStarter.class);
	protected Context   ctx;
	protected boolean   isHide;
	protected String    color;
	
	
	public MslChatAtyStarter(Context ctx) {
		this.ctx = ctx;
	}
	
	public MslChatAtyStarter(Context ctx,boolean isHide,String color) {
		this.ctx = ctx;
		this.isHide = isHide;
		this.color = color;
	}
	

	@Override
	public void onDone(int code, Object args) {
		if( code == 0 ) {
			Intent it = new Intent(ctx,MslChatAty.class);
			it.putExtra("MG", (ImDbI.MsgG) args);
			it.putExtra("isHide", isHide);
			it.putExtra("color", color);
			ctx.startActivity(it);
		}else {
			Toast.makeText(ctx, "连接失败，请联系客服", Toast.LENGTH_SHORT).show();
			L.warn("start MslChatAty err:{}",args);
		}
	}
}
