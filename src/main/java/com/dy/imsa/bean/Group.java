package com.dy.imsa.bean;

import java.util.List;

/**
 * A chat group as get-grp-info answers it: its course and its members.
 */
public class Group {
	private Extra ext;
	private List<GroupMember> users;

	public Extra getExt() {
		return ext;
	}

	public List<GroupMember> getUsers() {
		return users;
	}
}
