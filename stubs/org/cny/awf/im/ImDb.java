// Stand-in for the outside framework's ImDb: the message table _IM_M_ of the IM client.
package org.cny.awf.im;

import android.content.Context;
import android.text.TextUtils;

import org.cny.awf.util.SQLite;
import org.cny.jwf.im.Msg;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class ImDb {
	/** Received and not read yet. */
	public static final int MS_UNREAD = 0;

	private static final AtomicLong MID = new AtomicLong(System.currentTimeMillis() * 1000);

	protected Context ctx;
	protected SQLite db_;
	private boolean created;

	public ImDb() {
	}

	private synchronized SQLite db() {
		if (!created) {
			db_.exec("CREATE TABLE IF NOT EXISTS _IM_M_ (IDX INTEGER PRIMARY KEY AUTOINCREMENT, I TEXT UNIQUE,"
					+ " S TEXT, R TEXT, A TEXT, T INTEGER, C BLOB, TIME INTEGER, STATUS INTEGER)");
			created = true;
		}
		return db_;
	}

	public synchronized void close() {
	}

	public void add(Msg m) {
		db().exec("INSERT OR IGNORE INTO _IM_M_ (I,S,R,A,T,C,TIME,STATUS) VALUES (?,?,?,?,?,?,?,?)",
				m.i, m.s, m.r == null ? null : TextUtils.join(",", m.r), m.a, m.t, m.c, m.time, m.status);
	}

	public void update(String mid, int status) {
		db().exec("UPDATE _IM_M_ SET STATUS=? WHERE I=?", status, mid);
	}

	public void update(String mid, String content, int status) {
		db().exec("UPDATE _IM_M_ SET C=?,STATUS=? WHERE I=?", content.getBytes(StandardCharsets.UTF_8), status, mid);
	}

	public void clearMsg(String a) {
		if (a == null || a.isEmpty()) {
			db().exec("DELETE FROM _IM_M_");
		} else {
			db().exec("DELETE FROM _IM_M_ WHERE A=?", a);
		}
	}

	public List<Msg> listMsgS(String s) {
		if (s == null || s.isEmpty()) {
			return new ArrayList<Msg>();
		}
		return db().rawQuery("SELECT * FROM _IM_M_ WHERE S=? ORDER BY IDX ASC", new String[] { s }, Msg.class, true);
	}

	public Long sumNoReadMsg() {
		return count("SELECT COUNT(*) AS IDX FROM _IM_M_ WHERE STATUS=?", new String[] { MS_UNREAD + "" });
	}

	public Long sumNoReadMsg(String a) {
		return count("SELECT COUNT(*) AS IDX FROM _IM_M_ WHERE STATUS=? AND A=?", new String[] { MS_UNREAD + "", a });
	}

	private Long count(String sql, String[] args) {
		return db().rawQueryOne(sql, args, Msg.class, true).idx;
	}

	public void markReaded(String a) {
		db().exec("UPDATE _IM_M_ SET STATUS=2 WHERE A=? AND STATUS=?", a, MS_UNREAD);
	}

	public long nmid() {
		return MID.incrementAndGet();
	}
}
