/*
 * Holds one comment of a friend-circle topic: the topic id tid, the author's uid and name, the
 * text, and a map of extra attributes. recieverName can only be set from outside this class.
 */
package com.dy.prta.pojo;

import java.util.Map;

/**
 * A comment on a friend-circle topic; attrs holds receiverUid and receiverName of a reply.
 */
public class FriendComment {

	private String tid;
	private String uid;
	private String uName;
	private String msg;
	private String recieverName;
	private Map<String, String> attrs;

	public String getTid() {
		return tid;
	}

	public String getUid() {
		return uid;
	}

	public String getuName() {
		return uName;
	}

	public void setuName(String uName) {
		this.uName = uName;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setRecieverName(String recieverName) {
		this.recieverName = recieverName;
	}

	public Map<String, String> getAttrs() {
		return attrs;
	}

	public void setAttrs(Map<String, String> attrs) {
		this.attrs = attrs;
	}
}
