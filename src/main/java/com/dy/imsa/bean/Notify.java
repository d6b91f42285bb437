package com.dy.imsa.bean;

import com.google.gson.Gson;

/**
 * A class or school notice, the JSON content of an IM message with t == 101.
 */
public class Notify {
	public String title;
	public String content;
	private String teacherName;
	private String gidsName;

	public static Notify fromJson(String json) {
		return new Gson().fromJson(json, Notify.class);
	}

	public String getTeacherName() {
		return teacherName;
	}

	public String getGidsName() {
		return gidsName;
	}
}
