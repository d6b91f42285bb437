/*
 * Pairs a course name with the index of its colour, a plain int that is not range-checked here.
 */
package com.dy.prta.model;

/**
 * 课程名及其颜色索引(见CourseColorList)
 */
public class CourseColor {
	private String courseName;
	private int colorIndex;

	public String getCourseName() {
		return courseName;
	}

	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}

	public int getColorIndex() {
		return colorIndex;
	}

	public void setColorIndex(int colorIndex) {
		this.colorIndex = colorIndex;
	}
}
