/*
 * Process-wide SQLite store for message groups (conversations) built on the library's message
 * database, plus SharedPreferences helpers for device and user tokens. The single instance is
 * created lazily from a schema script bundled as a class resource; free closes and discards it so
 * the next load rebuilds it. Queries join the group table _MS_G_ with the message table _IM_M_ and
 * map rows into MsgG.
 */
package com.dy.imsa.srv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.cny.awf.im.ImDb;
import org.cny.awf.util.SQLite;
import org.cny.awf.util.Util;
import org.cny.jwf.im.Msg;

public class ImDbI extends ImDb {

	/**
	 * Group status values kept in STATUS_G; rows marked MG_S_UV are left out of listMsgG.
	 */
	public final static int MG_S_N = 0; // 正常
	public final static int MG_S_PENDING = 1; // 未消化的通知
	public final static int MG_S_ERR = 2; // 出错的通知
	public final static int MG_S_UV = 10; // 无效状态

	public final static int MT_TEXT = 0;
	public final static int MT_IMG = 2;
	public final static int MT_FILE = 3;

	/**
	 * Group type codes kept in TYPE_G: ordinary conversations, and the row describing the local
	 * user that findMine reads.
	 */
	public final static int MSG_T_N = 1; // 正常消息纪录
	public final static int MSG_T_MINE = -10; // 自己

	public final static String DEV = "dev";
	public final static String IMS = "ims";
	public final static String TOKEN = "token";

	public final static String DB_F_NAME = "_iml_dy_.dbf";

	public final static String DB_SCRIPT_F = "_iml_dy_.sql";

	protected static ImDbI IDB_;

	public static ImDbI loadDb_(Context ctx) {
		return loadDb_(ctx, DB_SCRIPT_F);
	}

	/**
	 * Wraps the checked IOException so callers such as view code need no try block.
	 */
	public static ImDbI loadDb_(Context ctx, String file) {
		try {
			return loadDb(ctx, file);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Double-checked locking: the first caller's context and script file decide the instance, and
	 * later calls get it back whatever arguments they pass.
	 */
	public static ImDbI loadDb(Context ctx, String file) throws IOException {
		if (IDB_ == null) {
			synchronized (ImDbI.class) {
				if (IDB_ == null) {
					IDB_ = new ImDbI(ctx, file);
				}
			}
		}
		return IDB_;
	}

	public static void free() {
		if (IDB_ != null) {
			IDB_.close();
			IDB_ = null;
		}
	}

	/**
	 * The script is resolved relative to this class's package; a missing resource fails with a
	 * RuntimeException rather than an IOException.
	 */
	public ImDbI(Context ctx, String file) throws IOException {
		InputStream ic = ImDbI.class.getResourceAsStream(file);
		if (ic == null) {
			throw new RuntimeException(file + " not found");
		}
		String script = Util.readAll(ic);
		this.ctx = ctx;
		db_ = SQLite.loadDb(this.ctx, DB_F_NAME, "_MS_G_", script);
	}

	@Override
	public synchronized void close() {
		if (db_ != null) {
			db_.close();
		}
	}

	/**
	 * Visible conversations newest first: each ordinary group whose status is not UV is
	 * left-joined to its last message (MID_G) and that message's sender alias, so groups without a
	 * stored last message still appear with null message fields and a null sender_g.
	 */
	public List<MsgG> listMsgG() {
		String sql = "";
		sql += "SELECT G.*,GM.* FROM _MS_G_ G LEFT JOIN ";
		sql += " (SELECT G.ALIAS_G AS SENDER_G, M.* FROM _IM_M_ M ";
		sql += " JOIN _MS_G_ G ON M.S=G.ID_G) GM ";
		sql += " ON G.MID_G=GM.I WHERE G.TYPE_G=? AND G.STATUS_G<>?";
		sql += " ORDER BY G.TIME_G DESC";
		return db_.<MsgG> rawQuery(sql, new String[] { MSG_T_N + "", MG_S_UV + "" }, MsgG.class, true);
	}

	public List<MsgG> listMsgG_() {
		String sql = "";
		sql += "SELECT G.* FROM _MS_G_ G ";
		sql += "ORDER BY G.TIME_G DESC";
		return db_.<MsgG> rawQuery(sql, MsgG.class, true);
	}

	/**
	 * Messages whose A column equals a, in ascending IDX order, each joined to its sender's group
	 * row; senders whose group type is neither ordinary nor mine are dropped. A null or empty a
	 * returns null, not an empty list.
	 */
	public List<MsgG> listMsgGs(String a) {
		if (Util.isNullOrEmpty(a)) {
			return null;
		}
		String sql = "";
		sql += "SELECT G.*, M.* FROM _IM_M_ M JOIN _MS_G_ G ON M.S=G.ID_G ";
		sql += " AND (G.TYPE_G=? OR G.TYPE_G=?) WHERE M.A=? ";
		sql += " ORDER BY M.IDX ASC";
		return db_.<MsgG> rawQuery(sql, new String[] { MSG_T_N + "", MSG_T_MINE + "", a }, MsgG.class, true);
	}

	/**
	 * t is the group type as text, for example "-10" for the local user's row.
	 */
	public List<MsgG> listMsgByType(String t) {
		if (t == null) {
			return null;
		}
		String sql = "SELECT * FROM _MS_G_ WHERE TYPE_G=? ";
		return db_.<MsgG> rawQuery(sql, new String[] { t }, MsgG.class, true);
	}

	public void addMsgG(MsgG gg) {
		db_.exec("INSERT INTO _MS_G_ (ID_G,ALIAS_G,MID_G,IMG_G,TYPE_G,TIME_G,STATUS_G) VALUES (?,?,?,?,?,?,?)", gg.toObjects_g());
	}

	/**
	 * Moves the conversation's last-message pointer and time; the time drives listMsgG's ordering.
	 */
	public void updateMsgG(String id, String mid, long time) {
		db_.exec("UPDATE _MS_G_ SET MID_G=?,TIME_G=? WHERE ID_G=?", new Object[] { mid, time, id });
	}

	public void updateMsgG(String id, int status) {
		db_.exec("UPDATE _MS_G_ SET STATUS_G=? WHERE ID_G=?", new Object[] { status, id });
	}

	public void updateMsgG(String id, String alias, String img) {
		db_.exec("UPDATE _MS_G_ SET ALIAS_G=?,IMG_G=? WHERE ID_G=?", new Object[] { alias, img, id });
	}

	public MsgG find(String id, int type) {
		return db_.<MsgG> rawQueryOne("SELECT * FROM _MS_G_ WHERE ID_G=? AND TYPE_G=?", new String[] { id, type + "" }, MsgG.class, true);
	}

	public MsgG findByMid(String id) {
		String sql = "SELECT M.*,G.* FROM _MS_G_ G JOIN _IM_M_ M ON M.S=G.ID_G WHERE M.I=?";
		return db_.<MsgG> rawQueryOne(sql, new String[] { id }, MsgG.class, true);
	}

	public MsgG findMine() {
		return db_.<MsgG> rawQueryOne("SELECT * FROM _MS_G_ WHERE TYPE_G=?", new String[] { MSG_T_MINE + "" }, MsgG.class, true);
	}

	public void clearMsgG() {
		db_.exec("DELETE FROM _MS_G_");
	}

	/**
	 * True for ids starting with "G-", for example "G-42"; null or "g-42" give false.
	 */
	public static boolean isGrp(String r) {
		return r != null && r.matches("^G\\-.*$");
	}

	/**
	 * apply updates the in-memory preferences at once and writes to disk later, so an immediate
	 * load already sees the new token.
	 */
	public static void storeDevToken_(Context ctx, String token) {
		SharedPreferences sp = ctx.getSharedPreferences(DEV, Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putString(TOKEN, token);
		spe.apply();
	}

	public static String loadDevToken_(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(DEV, Context.MODE_PRIVATE);
		return sp.getString(TOKEN, "");
	}

	public static void storeUsrToken_(Context ctx, String token) {
		SharedPreferences sp = ctx.getSharedPreferences(IMS, Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putString(TOKEN, token);
		spe.apply();
	}

	public static String loadUsrToken_(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(IMS, Context.MODE_PRIVATE);
		return sp.getString(TOKEN, "");
	}

	/**
	 * Holds a group row, optionally merged with a message row from the joins above; the _g fields
	 * mirror the _MS_G_ columns and the inherited Msg fields hold the message.
	 */
	public static class MsgG extends Msg {

		private static final long serialVersionUID = -8081294725351677199L;

		public String sender_g; // 我发送的显示名称 或者 组内发送人昵称
		public String id_g; // 消息组id, 群组账号G-开头
		public String alias_g; // 群组或者昵称
		public String mid_g; // 群组最后消息记录id
		public String img_g; // 群组或者好友头像
		public int type_g; // 消息组类型 1:正常, -10:自己
		public long time_g; // 最后时间
		public int status_g; // 状态 0:N(default) 1:Pending 2:Err 10:UV

		public MsgG() {
		}

		public MsgG(String id_g) {
			this.id_g = id_g;
		}

		public MsgG(String id_g, String alias_g, String mid_g, String img_g, int type_g, long time_g, int status_g) {
			this.id_g = id_g;
			this.alias_g = alias_g;
			this.mid_g = mid_g;
			this.img_g = img_g;
			this.type_g = type_g;
			this.time_g = time_g;
			this.status_g = status_g;
		}

		/**
		 * Values in the column order expected by the INSERT in addMsgG; change both together.
		 */
		public Object[] toObjects_g() {
			return new Object[] { id_g, alias_g, mid_g, img_g, type_g, time_g, status_g };
		}

		public void setId_g(String id_g) {
			this.id_g = id_g;
		}

		public void setAlias_g(String alias_g) {
			this.alias_g = alias_g;
		}

		public void setMid_g(String mid_g) {
			this.mid_g = mid_g;
		}

		public void setImg_g(String img_g) {
			this.img_g = img_g;
		}

		public void setType_g(int type_g) {
			this.type_g = type_g;
		}

		public void setTime_g(long time_g) {
			this.time_g = time_g;
		}

		public void setStatus_g(int status_g) {
			this.status_g = status_g;
		}

		public void setSender_g(String sender_g) {
			this.sender_g = sender_g;
		}

		public boolean isGrp() {
			return ImDbI.isGrp(id_g);
		}

		@Override
		public String toString() {
			return "id:" + id_g + ",alias:" + alias_g + ",mid:" + mid_g + ",sender:" + sender_g + ",img:" + img_g + ",type:" + type_g
					+ ",time-g:" + time_g + ",status-g:" + status_g + "," + super.toString();
		}
	}

}
