/*
 * Holds one page of mall courses along with its page size, page number and total. It also gives
 * CRes the Gson type tokens for one page or for a list of pages.
 */
package com.dy.prta.pojo;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.cny.awf.net.http.cres.CRes;

/**
 * One page of courses from the mall's course list, parsed through CRes.
 */
public class ListShopCoursePojo extends CRes.BaseRes<ListShopCoursePojo>{

	/**
	 * Starts empty, so a reply with no list gives an empty list rather than null.
	 */
	private List<ShopCoursePojo> list = new ArrayList<ShopCoursePojo>();
    private int pageSize;
    private int pageNo;
    private int total;

	@Override
	public TypeToken<CRes<ListShopCoursePojo>> createToken() {
		// The anonymous subclass keeps the generic type CRes<ListShopCoursePojo> after erasure, so
		// Gson can read it.
		return new TypeToken<CRes<ListShopCoursePojo>>() {};
	}

	@Override
	public TypeToken<CRes<List<ListShopCoursePojo>>> createTokenL() {
		return new TypeToken<CRes<List<ListShopCoursePojo>>>() {};
	}

	public List<ShopCoursePojo> getList() {
		return list;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getTotal() {
		return total;
	}
}
