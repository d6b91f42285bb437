/*
 * Persists at most one signed-in user in a single-table SQLite database "sso.db", version 1.
 * SaveUserInfo clears the table before it inserts, so the first row getUserInfo reads is the
 * latest save. delUserInfo empties the table, and after that getUserInfo returns null.
 */
package com.dy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the signed-in user on the device, so that the session survives a restart.
 */
public class DataHelper extends SQLiteOpenHelper {
    private static final String TABLE = "userinfo";

    public DataHelper(Context ctx) {
        super(ctx, "sso.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters here, because getUserInfo reads the columns by index 0, 1 and 2.
        db.execSQL("CREATE TABLE " + TABLE + " (userId INTEGER, token TEXT, attrs TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores the user, replacing the one stored before. */
    public void SaveUserInfo(UserInfo u) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("userId", u.getUserId());
        v.put("token", u.getToken());
        v.put("attrs", u.getAttrs());
        // Deleting every row first keeps the table at one row, the one inserted next.
        db.delete(TABLE, null, null);
        db.insert(TABLE, null, v);
    }

    /** The stored user, or null. */
    public UserInfo getUserInfo() {
        // A null column list returns all columns in table order: userId, token, attrs.
        Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            UserInfo u = new UserInfo();
            u.setUserId(c.getLong(0));
            u.setToken(c.getString(1));
            u.setAttrs(c.getString(2));
            return u;
        } finally {
            // This also runs on the early null return, so the cursor is always closed.
            c.close();
        }
    }

    public void delUserInfo() {
        getWritableDatabase().delete(TABLE, null, null);
    }
}
