/*
 * Holds one topic with its author, text, time, total floor count and the comments sent with it.
 * loadingComment is client-side state for a comment load in progress.
 */
package com.dy.prta.pojo;

import java.util.List;

/**
 * One friend-circle topic, as listTopic sends it, with its first comments.
 */
public class FriendTopic {

	private String tid;
	private String uname;
	private String name;
	private String msg;
	private String time;
	/**
	 * Example: 5 means 4 comments, so this count can exceed the size of comments.
	 */
	private int floorsCount;//评论数加一
	private List<FriendComment> comments;
	/**
	 * transient keeps the field out of Java and Gson serialization, so each parsed topic starts
	 * with false.
	 */
	private transient boolean loadingComment;//是否正在加载更多评论

	public String getTid() {
		return tid;
	}

	public String getUname() {
		return uname;
	}

	public String getName() {
		return name;
	}

	public String getMsg() {
		return msg;
	}

	public String getTime() {
		return time;
	}

	public int getFloorsCount() {
		return floorsCount;
	}

	public List<FriendComment> getComments() {
		return comments;
	}

	public void setComments(List<FriendComment> comments) {
		this.comments = comments;
	}

	public boolean isLoadingComment() {
		return loadingComment;
	}

	public void setLoadingComment(boolean loadingComment) {
		this.loadingComment = loadingComment;
	}
}
