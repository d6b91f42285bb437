/*
 * Process-wide tracker for attachment downloads. addDownloadQueue starts an HTTP GET keyed by the
 * message's i and keeps its callback in a map while it runs. It reports through local broadcasts:
 * throttled progress updates carrying the message with its rate, then one result broadcast whether
 * the download succeeded or failed. isExistDownloadQueue tells callers whether a message's
 * download is still in flight.
 */
package com.dy.imsa.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dy.imsa.srv.ImDbI;

import java.util.HashMap;

import org.cny.awf.net.http.Args;
import org.cny.awf.net.http.CBase;
import org.cny.awf.net.http.H;
import org.cny.awf.net.http.HCallback;
import org.cny.awf.net.http.HResp;

/**
 * IM 下载管理类
 */
public class IMDownloadManager {
	public static final String IM_DOWNLOAD_DATA = "im_download_data";
	public static final String IM_DOWNLOAD_RESULT_ACTION = "im_download_result_action";
	public static final String IM_DOWNLOAD_PROCESS_ACTION = "im_download_process_action";
	/**
	 * volatile lets the double-checked creation in getInstance publish a fully built instance to
	 * other threads; only the Context of the first call is ever kept.
	 */
	private static volatile IMDownloadManager mIMDownloadManager;
	private HashMap<String, HCallback> mIMDownloadQueue;
	private Context context;
	private LocalBroadcastManager mLBM;

	public static IMDownloadManager getInstance(Context context) {
		if (mIMDownloadManager == null) {
			synchronized (IMDownloadManager.class) {
				if (mIMDownloadManager == null) {
					mIMDownloadManager = new IMDownloadManager(context);
				}
			}
		}
		return mIMDownloadManager;
	}

	private IMDownloadManager(Context context) {
		this.context = context;
		mIMDownloadQueue = new HashMap<String, HCallback>();
		mLBM = LocalBroadcastManager.getInstance(context);
	}

	public boolean isExistDownloadQueue(String key) {
		return mIMDownloadQueue.containsKey(key);
	}

	/**
	 * Does nothing when msg, its i or url is null or empty; adding the same i again replaces the
	 * map entry and starts another GET.
	 */
	public void addDownloadQueue(final ImDbI.MsgG msg, String url) {
		if (msg != null && !TextUtils.isEmpty(msg.i) && !TextUtils.isEmpty(url)) {
			HCallback callBack = new HCallback.HCacheCallback() {
				long lastOnProcessTime = System.currentTimeMillis();

				@Override
				public void onSuccess(CBase c, HResp res, String entity) throws Exception {
					// The entry is removed before broadcasting, so receivers already see
					// isExistDownloadQueue return false.
					mIMDownloadQueue.remove(msg.i);
					sendResultBroadcast(msg);
				}

				@Override
				public void onError(CBase c, String err, Throwable ex) throws Exception {
					mIMDownloadQueue.remove(msg.i);
					sendResultBroadcast(msg);
				}

				@Override
				public void onProcess(CBase c, float rate) {
					long now = System.currentTimeMillis();
					// At most one progress broadcast per second: with calls at 0.4 s and 1.1 s
					// after the last send, only the second is broadcast, and a final rate inside
					// the window is never sent before the result.
					if (now - lastOnProcessTime >= 1000) {
						lastOnProcessTime = now;
						msg.rate = rate;
						sendProcessBroadcast(msg);
					}
				}
			};
			mIMDownloadQueue.put(msg.i, callBack);
			H.doGet(context, url, Args.A("_hc_", "I"), callBack);
		}
	}

	private void sendProcessBroadcast(ImDbI.MsgG msg) {
		Intent intent = new Intent(IM_DOWNLOAD_PROCESS_ACTION);
		intent.putExtra(IM_DOWNLOAD_DATA, msg);
		mLBM.sendBroadcast(intent);
	}

	private void sendResultBroadcast(ImDbI.MsgG msg) {
		Intent intent = new Intent(IM_DOWNLOAD_RESULT_ACTION);
		intent.putExtra(IM_DOWNLOAD_DATA, msg);
		mLBM.sendBroadcast(intent);
	}
}
