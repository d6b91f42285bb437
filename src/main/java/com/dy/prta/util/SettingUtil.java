/*
 * Reads and writes boolean and string settings by key in the private SharedPreferences file
 * "setting", which every method opens again on each call, so the class keeps no state of its own.
 */
package com.dy.prta.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings (first-run flags, the saved user name), kept in SharedPreferences.
 */
public class SettingUtil {

	private static SharedPreferences sp(Context ctx) {
		return ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
	}

	public static boolean get(Context ctx, String key, boolean def) {
		return sp(ctx).getBoolean(key, def);
	}

	public static void set(Context ctx, String key, boolean value) {
		// commit() writes synchronously on the calling thread and its success result is dropped,
		// so the value is on disk once this returns unless the write failed.
		sp(ctx).edit().putBoolean(key, value).commit();
	}

	public static String getUsr(Context ctx, String key, String def) {
		return sp(ctx).getString(key, def);
	}

	/**
	 * Uses the same file as the boolean setters, so a key reused with another type would clash
	 * with the stored value.
	 */
	public static void setUsr(Context ctx, String key, String value) {
		sp(ctx).edit().putString(key, value).commit();
	}
}
