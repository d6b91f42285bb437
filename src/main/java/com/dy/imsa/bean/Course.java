/*
 * Plain data holder for a course listing: id, name, image string, start time, three prices, user
 * name, bank id, join count, score, type and status. Each field is read and written through its
 * getter and setter with no checks, and toString gives a one-line dump for logging.
 */
package com.dy.imsa.bean;

public class Course {
	private int id;
	private String name;
	private String imgs;
	private String startTime;				// 开课时间
	/**
	 * Prices are floats, so a value like 0.1 is stored only approximately and prints in Java float
	 * form, with 10 shown as 10.0.
	 */
	private float totalPrice;
	private float sectionPrice;
	private float teachPrice;
	private String userName;
	private int bankId;
	private int joinCnt;                  // 参与人数
	private float score;                  // 分数
	private String courseType;            // 课程类型

	private String status;             	// 课程状态

	public void setCourseType(String courseType) {
		this.courseType = courseType;
	}
	public int getBankId() {
		return bankId;
	}
	public int getId() {
		return id;
	}
	public String getCourseType() {
		return courseType;
	}
	public void setSectionPrice(float sectionPrice) {
		this.sectionPrice = sectionPrice;
	}
	public void setTeachPrice(float teachPrice) {
		this.teachPrice = teachPrice;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setImgs(String imgs) {
		this.imgs = imgs;
	}
	public void setJoinCnt(int joinCnt) {
		this.joinCnt = joinCnt;
	}
	public void setScore(float score) {
		this.score = score;
	}
	public String getName() {
		return name;
	}
	public String getImgs() {
		return imgs;
	}
	public String getStartTime() {
		return startTime;
	}
	public float getTotalPrice() {
		return totalPrice;
	}
	public float getSectionPrice() {
		return sectionPrice;
	}
	public float getTeachPrice() {
		return teachPrice;
	}
	public String getUserName() {
		return userName;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public void setTotalPrice(float totalPrice) {
		this.totalPrice = totalPrice;
	}
	public void setBankId(int bankId) {
		this.bankId = bankId;
	}
	public int getJoinCnt() {
		return joinCnt;
	}
	public float getScore() {
		return score;
	}
	/**
	 * For example, id 3 and name "Math" start the text "Course [id=3, name=Math, imgs=..."; unset
	 * strings print as null and unset numbers as 0 or 0.0.
	 */
	@Override
	public String toString() {
		return "Course [id=" + id + ", name=" + name + ", imgs=" + imgs
				+ ", startTime=" + startTime + ", totalPrice=" + totalPrice
				+ ", sectionPrice=" + sectionPrice + ", teachPrice="
				+ teachPrice + ", userName=" + userName + ", joinCnt="
				+ joinCnt + ", score=" + score + ", courseType=" + courseType
				+ ", bankId=" + bankId
                + "]";
	}
}
