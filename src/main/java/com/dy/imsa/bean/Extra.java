package com.dy.imsa.bean;

/**
 * The extra data of a chat group: the course it belongs to.
 */
public class Extra {
	private Course course;

	public Course getCourse() {
		return course;
	}
}
