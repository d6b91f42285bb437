package com.dy.imsa.msl;

import android.content.Context;

import com.dy.imsa.srv.ImSrv;
import com.dy.imsa.srv.cb.HandleCallback;

/**
 * MSL聊天入口.
 */
public class IM {
	/**
	 * 发起到指定联系人的会话.
	 * @param ctx 上下文
	 * @param r 联系人
	 * @return 空串则成功，否则为错误提示
	 */
	public static String startChat(Context ctx, String r) {
		return startChat(ctx, r, new MslChatAtyStarter(ctx));
	}
	/**
	 * 发起到指定联系人的会话.
	 * @param ctx 上下文
	 * @param r 联系人
	 * @param isHideBottom 是否隐藏底部图标
	 * @param color 风格色
	 * @return 空串则成功，否则为错误提示
	 */
	public static String startChat(Context ctx, String r, boolean isHideBottom, String color) {
		return startChat(ctx, r, new MslChatAtyStarter(ctx, isHideBottom, color));
	}
	/**
	 * 发起到指定联系人的会话.
	 * @param ctx 上下文
	 * @param r 联系人
	 * @param cb 处理回调
	 * @return 空串则成功，否则为错误提示
	 */
	public static String startChat(Context ctx, String r, HandleCallback cb) {
		// An empty string means success; any other value is a message to show the user.
		String res = "";
		// Checks run in order: no service, then user not logged in; the chat is started only when
		// both pass.
		if(ImSrv.SRV == null) {
			res = "未连接";
		}
		else if(!ImSrv.SRV.Srvs().isUsrLi()) {
			res = "连线中请稍后";
		}
		else {
			// The callback receives the result later; the return value only tells whether the
			// request was sent.
			ImSrv.SRV.startChat(r, cb);
		}
		return res;
	}

	/**
	 * 发起到指定客服的会话.
	 * @param ctx 上下文
	 * @param kfid 客服标识
	 * @return 空串则成功，否则为错误提示
	 */
	public static String startChat(Context ctx, long kfid) {
		return startChat(ctx, kfid, new MslChatAtyStarter(ctx));
	}
	/**
	 * 发起到指定客服的会话.
	 * @param ctx 上下文
	 * @param kfid 客服标识
	 * @param isHideBottom 是否隐藏底部图标
	 * @param color 风格色
	 * @return 空串则成功，否则为错误提示
	 */
	public static String startChat(Context ctx, long kfid, boolean isHideBottom, String color) {
		return startChat(ctx, kfid, new MslChatAtyStarter(ctx, isHideBottom, color));
	}
	/**
	 * 发起到指定客服的会话.
	 * @param ctx 上下文
	 * @param kfid 客服标识
	 * @param cb 处理回调
	 * @return 空串则成功，否则为错误提示
	 */
	public static String startChat(Context ctx, long kfid, HandleCallback cb) {
		// Same checks and return rules as the contact version, but the target is a support agent
		// id.
		String res = "";
		if(ImSrv.SRV == null) {
			res = "未连接";
		}
		else if(!ImSrv.SRV.Srvs().isUsrLi()) {
			res = "连线中请稍后";
		}
		else {
			ImSrv.SRV.startChat(kfid, cb);
		}
		return res;
	}
	
	/**
	 * 呼叫招呼.
	 * @param ctx 上下文
	 * @return 空串则成功，否则为错误提示
	 */
	public static String callWaiter(Context ctx) {
		return callWaiter(ctx, new MslChatAtyStarter(ctx));
	}
	/**
	 * 呼叫招呼.
	 * @param ctx 上下文
	 * @param cb 处理回调
	 * @return 空串则成功，否则为错误提示
	 */
	public static String callWaiter(Context ctx, HandleCallback cb) {
		// Same checks as startChat; the callback decides how the result is shown.
		String res = "";
		if(ImSrv.SRV == null) {
			res = "未连接";
		}
		else if(!ImSrv.SRV.Srvs().isUsrLi()) {
			res = "连线中请稍后";
		}
		else {
			ImSrv.SRV.callWaiter(cb);
		}
		return res;
	}

	/**
	 * 检查未读消息数
	 */
	public static void chkUnread() {
		// Does nothing while the service is not running.
		if(ImSrv.SRV != null) {
			ImSrv.SRV.checkUnread();
		}
	}
}
