package com.dy.prta.pojo;

import java.util.List;

/**
 * One contact: uuid is the IM id "U-&lt;uid&gt;", img the portrait urls.
 */
public class AddressUser {

	private String uuid;
	private String name;
	private List<String> img;

	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public List<String> getImg() {
		return img;
	}
}
