/*
 * Holds one timetable entry: the course name, the weekday, and the first and last lesson numbers.
 * All of these are kept as strings, not numbers.
 */
package com.dy.prta.model;

/**
 * 课程表中的一个课程条目
 */
public class Course {
	private String courcesName;// 课程名
	private String weekday;// 星期 1-7
	/**
	 * Read together with toTime as a lesson range. Both are strings, so ordering them needs a
	 * numeric parse first.
	 */
	private String fromTime;// 开始节数
	private String toTime;// 结束节数

	public String getCourcesName() {
		return courcesName;
	}

	public void setCourcesName(String courcesName) {
		this.courcesName = courcesName;
	}

	public String getWeekday() {
		return weekday;
	}

	public void setWeekday(String weekday) {
		this.weekday = weekday;
	}

	public String getFromTime() {
		return fromTime;
	}

	public void setFromTime(String fromTime) {
		this.fromTime = fromTime;
	}

	public String getToTime() {
		return toTime;
	}

	public void setToTime(String toTime) {
		this.toTime = toTime;
	}
}
