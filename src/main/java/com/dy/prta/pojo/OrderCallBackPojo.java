/*
 * One page of orders in data, together with the paging fields and the integer counters unpaid,
 * dispatch, uncomment and refund, read as the body of a CRes response. Both tokens are anonymous
 * TypeToken subclasses, so Gson sees the full generic types, both for a single result and for a
 * list of results.
 */
package com.dy.prta.pojo;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.cny.awf.net.http.cres.CRes;

public class OrderCallBackPojo extends CRes.BaseRes<OrderCallBackPojo>{
	
	private int pageSize;
	private int pageNo;
	private int total;
	private int unpaid;
	private int dispatch;
	private int uncomment;
	private int refund;
	/**
	 * Starts empty, so getData is non-null until something replaces the list.
	 */
	private List<OrderPojo> data = new ArrayList<OrderPojo>();
	
	@Override
	public TypeToken<CRes<OrderCallBackPojo>> createToken() {
		return (new TypeToken<CRes<OrderCallBackPojo>>() {});
	}

	@Override
	public TypeToken<CRes<List<OrderCallBackPojo>>> createTokenL() {
		// Unlike FriendTopicList, this class returns a real token for the list form.
		return (new TypeToken<CRes<List<OrderCallBackPojo>>>() {});
	}
	
	public List<OrderPojo> getData() {
		return data;
	}

	public void setData(List<OrderPojo> data) {
		this.data = data;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getUnpaid() {
		return unpaid;
	}

	public void setUnpaid(int unpaid) {
		this.unpaid = unpaid;
	}

	public int getDispatch() {
		return dispatch;
	}

	public void setDispatch(int dispatch) {
		this.dispatch = dispatch;
	}

	public int getUncomment() {
		return uncomment;
	}

	public void setUncomment(int uncomment) {
		this.uncomment = uncomment;
	}

	public int getRefund() {
		return refund;
	}

	public void setRefund(int refund) {
		this.refund = refund;
	}
	
}
