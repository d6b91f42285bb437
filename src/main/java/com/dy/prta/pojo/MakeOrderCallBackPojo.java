package com.dy.prta.pojo;

import java.util.List;

/**
 * Reply of the mall's makeOrder: code 0 and the numbers of the orders made, or a code and msg.
 */
public class MakeOrderCallBackPojo {

	private int code;
	private String msg;
	private List<String> data;

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public List<String> getData() {
		return data;
	}
}
