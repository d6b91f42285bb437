/*
 * Starts the messaging service whenever any broadcast arrives; the incoming intent is ignored and
 * replaced.
 */
package com.dy.imsa.srv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ImSrvStarter extends BroadcastReceiver{

	@Override
	public void onReceive(Context ctx, Intent it) {
		it = new Intent(ctx, ImSrv.CLS);
		ctx.startService(it);
	}
}
