/*
 * One page of FriendTopic entries plus paging counters, used as the body of a CRes response.
 * createToken gives Gson the full generic type CRes<FriendTopicList>, and createTokenL returns
 * null.
 */
package com.dy.prta.pojo;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.cny.awf.net.http.cres.CRes;

public class FriendTopicList extends CRes.BaseRes<FriendTopicList>{

	/**
	 * Starts empty, so getList returns a non-null list until setList or deserialisation replaces
	 * it.
	 */
	private List<FriendTopic> list = new ArrayList<FriendTopic>();
    private int pageSize;
    private int pageNo;
    private int total;
    private int totalFloors;
	
    
	@Override
	public String toString() {
		return "FriendTopicList [list=" + list + ", pageSize=" + pageSize + ", pageNo=" + pageNo + ", total=" + total + ", totalFloors=" + totalFloors + "]";
	}

	@Override
	public com.google.gson.reflect.TypeToken<CRes<FriendTopicList>> createToken() {
		// The anonymous subclass keeps the generic argument at runtime, which a plain class
		// literal would lose.
		return new TypeToken<CRes<FriendTopicList>>() {};
	}

	@Override
	public com.google.gson.reflect.TypeToken<CRes<List<FriendTopicList>>> createTokenL() {
		// Callers that ask for the list form get null, not a token.
		return null;
	}

	public List<FriendTopic> getList() {
		return list;
	}

	public void setList(List<FriendTopic> list) {
		this.list = list;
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

	public int getTotalFloors() {
		return totalFloors;
	}

	public void setTotalFloors(int totalFloors) {
		this.totalFloors = totalFloors;
	}
}
