package com.dy.prta.pojo;

import java.util.List;

/**
 * The reply of usr/org/get-contacts: the signed-in user's contact groups.
 */
public class AddressList {

	private int code;
	private String msg;
	private List<Address> data;

	public int getCode() {
		return code;
	}

	public List<Address> getData() {
		return data;
	}
}
