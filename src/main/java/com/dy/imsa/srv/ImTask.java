/*
 * Tracks three independent statuses (connection, device and user), each starting at its _N value,
 * and announces every change inside the app. Each setter stores the code, logs its name from
 * state_s and calls broadcast, which sends one SRVS_CHANGE intent with a "type" of "CON", "DEV" or
 * "USR" and the new "status" code. Receivers register for that action on the same
 * LocalBroadcastManager.
 */
package com.dy.imsa.srv;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImTask {
	final private static Logger L = LoggerFactory.getLogger(ImTask.class);

	/**
	 * Action of every status broadcast; the int constants below arrive in its "status" extra.
	 */
	public static final String SRVS_CHANGE = "SRVS_CHANGE";

	public static final int CON_N = 10;
	public static final int CON_I = 11;
	public static final int CON_D = 12;

	public static final int DEV_N = 20;
	public static final int DEV_LI = 21;

	public static final int USR_N = 30;
	public static final int USR_LI = 31;
	public static final int USR_LI_ERR = 32;

	protected Context ctx;
	protected LocalBroadcastManager lbm;

	protected int cons = CON_N;
	protected int devs = DEV_N;
	protected int usrs = USR_N;

	/**
	 * Maps each of the eight status codes to its constant name for logs and toString; any other
	 * value gives "UNKNOW".
	 */
	public static String state_s(int s) {
		switch (s) {
		case CON_N:
			return "CON_N";
		case CON_I:
			return "CON_I";
		case CON_D:
			return "CON_D";
		case DEV_N:
			return "DEV_N";
		case DEV_LI:
			return "DEV_LI";
		case USR_N:
			return "USR_N";
		case USR_LI:
			return "USR_LI";
		case USR_LI_ERR:
			return "USR_LI_ERR";
		}
		return "UNKNOW";
	}

	public int getCons() {
		return cons;
	}

	public void setCons(int cons) {
		this.cons = cons;
		L.debug("con status change to->{}", state_s(cons));
		broadcast("CON", cons);
	}

	public int getDevs() {
		return devs;
	}

	public void setDevs(int devs) {
		this.devs = devs;
		L.debug("dev status change to->{}", state_s(devs));
		broadcast("DEV", devs);
	}

	public int getUsrs() {
		return usrs;
	}

	public void setUsrs(int usrs) {
		this.usrs = usrs;
		L.debug("usr status change to->{}", state_s(usrs));
		broadcast("USR", usrs);
	}

	public ImTask(Context ctx) {
		this.ctx = ctx;
		this.lbm = LocalBroadcastManager.getInstance(ctx);
	}

	/**
	 * Setters call this on every assignment, even when the value did not change, so receivers can
	 * get repeated statuses.
	 */
	protected void broadcast(String type, int status) {
		Intent i = new Intent(ImTask.SRVS_CHANGE);
		i.putExtra("type", type);
		i.putExtra("status", status);
		lbm.sendBroadcast(i);
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "CON(%s),DEV(%s),USR(%s)", state_s(cons), state_s(devs), state_s(usrs));
	}

	public boolean isUsrLi() {
		return this.usrs == USR_LI;
	}
}
