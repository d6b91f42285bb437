// Stand-in for the outside framework's SQLite helper: a thin wrapper over android.database.sqlite
// that maps result rows onto the public fields (or setters) of a bean by column name.
package org.cny.awf.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SQLite {
	protected final SQLiteDatabase db;

	protected SQLite(SQLiteDatabase db) {
		this.db = db;
	}

	/** Opens (or creates) the database file; runs the script when table chk is missing. */
	public static SQLite loadDb(Context ctx, String name, String chk, String script) throws IOException {
		SQLiteDatabase db;
		try {
			db = ctx.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
		} catch (RuntimeException e) {
			throw new IOException(e);
		}
		SQLite s = new SQLite(db);
		synchronized (s) {
			Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { chk });
			boolean has = c.moveToFirst();
			c.close();
			if (!has) {
				db.beginTransaction();
				try {
					for (String sql : script.split(";")) {
						if (sql.trim().length() > 0) {
							db.execSQL(sql);
						}
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		}
		return s;
	}

	public <T> List<T> rawQuery(String sql, Class<T> cls, boolean ignoreCase) {
		return rawQuery(sql, null, cls, ignoreCase);
	}

	public synchronized <T> List<T> rawQuery(String sql, String[] args, Class<T> cls, boolean ignoreCase) {
		List<T> rs = new ArrayList<T>();
		Cursor c = db.rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				rs.add(row(c, cls));
			}
		} finally {
			c.close();
		}
		return rs;
	}

	public <T> T rawQueryOne(String sql, String[] args, Class<T> cls, boolean ignoreCase) {
		List<T> rs = rawQuery(sql, args, cls, ignoreCase);
		return rs.isEmpty() ? null : rs.get(0);
	}

	public synchronized void exec(String sql, Object... args) {
		db.execSQL(sql, args == null ? new Object[0] : args);
	}

	public synchronized void close() {
		db.close();
	}

	protected static <T> T row(Cursor c, Class<T> cls) {
		try {
			T o = cls.newInstance();
			for (int i = 0; i < c.getColumnCount(); i++) {
				if (c.isNull(i)) {
					continue;
				}
				String n = c.getColumnName(i).toLowerCase(Locale.ENGLISH);
				Field f = field(cls, n);
				if (f != null) {
					f.set(o, value(c, i, f.getType()));
					continue;
				}
				Method m = setter(cls, "set" + n.substring(0, 1).toUpperCase(Locale.ENGLISH) + n.substring(1));
				if (m != null) {
					m.invoke(o, value(c, i, m.getParameterTypes()[0]));
				}
			}
			return o;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected static Field field(Class<?> cls, String name) {
		try {
			return cls.getField(name);
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	protected static Method setter(Class<?> cls, String name) {
		for (Method m : cls.getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == 1) {
				return m;
			}
		}
		return null;
	}

	protected static Object value(Cursor c, int i, Class<?> t) {
		if (t == String.class) {
			return c.getString(i);
		} else if (t == int.class || t == Integer.class) {
			return c.getInt(i);
		} else if (t == long.class || t == Long.class) {
			return c.getLong(i);
		} else if (t == float.class || t == Float.class) {
			return c.getFloat(i);
		} else if (t == double.class || t == Double.class) {
			return c.getDouble(i);
		} else if (t == boolean.class || t == Boolean.class) {
			return c.getInt(i) != 0;
		} else if (t == byte[].class) {
			return c.getType(i) == Cursor.FIELD_TYPE_BLOB ? c.getBlob(i) : c.getString(i).getBytes(StandardCharsets.UTF_8);
		} else if (t == String[].class) {
			return c.getString(i).split(",");
		}
		return null;
	}
}
