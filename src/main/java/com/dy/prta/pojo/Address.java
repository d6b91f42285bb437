package com.dy.prta.pojo;

import java.util.List;

/**
 * One contact group (teachers, parents, ...); a group of type "TEACHER" marks its users as teachers.
 */
public class Address {

	private String name;
	private String type;
	private List<AddressUser> users;

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public List<AddressUser> getUsers() {
		return users;
	}
}
