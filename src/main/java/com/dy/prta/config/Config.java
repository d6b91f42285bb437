/*
 * Builds the request URLs for the mall backend as plain strings: each method joins MallHost, a
 * fixed relative path and its query parameters, and every parameter starts with '&', even straight
 * after the '?'. The order, payment, order-list and refund URLs end with the SSO token from
 * AddToken, and those methods log the URL built without the token. ListGoodsURL carries no token
 * and logs its whole URL, and VersionURL only passes on a value held by PrtApp. join builds the
 * comma-separated order lists used by the payment and confirm URLs.
 */
package com.dy.prta.config;

import android.util.Log;

import com.dy.prta.PrtApp;
import com.dy.sso.util.Dysso;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

public class Config {
	
	public static String LOG_TAG = Config.class.getSimpleName();
	
	/**
	 * Copied once, when the class is initialised, so a later change to PrtApp.MallHost is not seen
	 * here. The paths below have no leading slash and are appended straight after this value.
	 */
	public static String MallHost = PrtApp.MallHost;
	
	/**
	 * 资源中心
	 */
	public static Dysso sso = null;
	/**
	 * Reads the token on every call; if Dysso returns null, string concatenation yields
	 * "&token=null".
	 */
	public static String AddToken() {
		return "&token="+Dysso.getToken();
	}
	
	/**
	 * Only a null name drops the name parameter; an empty name still adds "&name=". For example,
	 * null, 1, 10 gives MallHost +
	 * "api/pub/resource_course/list?&category=822&pageNo=1&pageSize=10".
	 */
	public static String ListGoodsURL(String name, int page, int size){
		final String subUrl = "api/pub/resource_course/list?&category=822";
		String newName = "";
		String newPage = "";
		String newSize = "";
		if(name != null){
			newName = "&name=" + name;
		}
		newPage = "&pageNo=" + String.valueOf(page);
		newSize = "&pageSize=" + String.valueOf(size);
		String url = MallHost+subUrl+newName+newPage+newSize;
		Log.i(LOG_TAG, url);
		return url;
	}
	
	/**
	 * Each id becomes an object with res_id set to the id and type fixed at 1, and the array is
	 * sent as compact JSON in goods. For example, ids 5 and 7 give
	 * goods=[{"res_id":5,"type":1},{"res_id":7,"type":1}], and an empty list gives goods=[].
	 */
	public static String MakeOrderUrl(List<Integer> goodids){
		final String subUrl = "api/usr/makeOrder?";
		JsonArray newGoodids = new JsonArray();
		for(int i = 0; i < goodids.size(); i++){
			JsonObject sub = new JsonObject();
			sub.addProperty("res_id", goodids.get(i));
			sub.addProperty("type", 1);
			newGoodids.add(sub);
		}
		String newid = "&"+"goods="+newGoodids.toString();
		String url = MallHost+subUrl+newid+AddToken();
		Log.i(LOG_TAG, MallHost+subUrl+newid);
		return url;
	}
	
	/**
	 * Order numbers go through join, so ["A","B"] becomes orderNos=A,B. The price is left out only
	 * when it equals "" exactly; a null price is still appended, as "&price=null".
	 */
	public static String AliPayRSASign(List<String> no, String price) {
		final String subUrl = "alipayMobile/rsaSign?";
		String orderNos = "&orderNos=" + join(no, ",");
		String prices = "";
		if (!"".equals(price)) {
			prices = "&price=" + price;
		}
		String url = MallHost+subUrl+orderNos+prices+AddToken();
		Log.i(LOG_TAG, MallHost+subUrl+orderNos+prices);
		return url;
	}
	
	public static String ConfirmOrderUrl(List<String> no){
		final String subUrl = "api/usr/orders/confirm?";
		String orderIds = "&itemIds=" + join(no, ",");
		String url = MallHost+subUrl+orderIds+AddToken();
		Log.i(LOG_TAG, MallHost+subUrl+orderIds);
		return url;
	}
	
	/**
	 * An empty status sends no filter parameter; a null status is not equal to "" and is sent as
	 * "null".
	 */
	public static String OrderListURL(String orderStatus){
		final String subUrl = "api/usr/listorders?";
		String newOrderStatus = "";
		if(!"".equals(orderStatus)){
			newOrderStatus = "&orderStatus=" +orderStatus;
		}
		String url = MallHost+subUrl+newOrderStatus+AddToken();
		Log.i(LOG_TAG, MallHost+subUrl+newOrderStatus);
		return url;
	}
	
	/**
	 * 退款接口
	 * @param itemId
	 * @param reason
	 * @param description
	 * @param imgs
	 * @param price
	 * @return
	 */
	public static String RefundURL(int itemId, String reason, String description, String imgs, float price){
		// reason, description and imgs are dropped only when they equal ""; itemId and price are
		// always sent. The float is printed in Java's default form, so 10f appears as "10.0".
		final String subUrl = "api/usr/refund?";
		String newReason = "";
		String newDes = "";
		String newImg = "";
		if(!"".equals(reason)){
			newReason = "&reason="+reason;
		}
		if(!"".equals(description)){
			newDes = "&description="+description;
		}
		if(!"".equals(imgs)){
			newImg = "&imgs="+imgs;
		}
		String newItemId = "&itemId="+itemId;
		String newPrice = "&price="+price;
		// Every refund request sends count 1 and ifTotal -1, whatever the caller passes.
		String newCount = "&ifTotal=-1&count="+1;
		String url = MallHost+subUrl+newReason+newDes+newItemId+newPrice+newImg+newCount+AddToken();
		Log.i(LOG_TAG, MallHost+subUrl+newReason+newDes+newItemId+newPrice+newImg+newCount);
		return url;
	}
	
	/**
	 * 框架更新配置
	 */
	public static String VersionURL() {
		// Read on each call, unlike MallHost, which is fixed at class initialisation.
		return PrtApp.VersionURL;
	}
	
	/**
	 * Puts the separator only between elements: ["a","b","c"] with "," gives "a,b,c", a single
	 * element gives just that element, and an empty list gives "".
	 */
	public static String join(List<String> list, String join) {
		StringBuffer strbuff = new StringBuffer();
		
		for (int i = 0; i < list.size(); i++) {
			if (i == (list.size() - 1)) {
				strbuff.append(list.get(i));
			} else {
				strbuff.append(list.get(i)).append(join);
			}
		}
		
		return new String(strbuff);
	}
	
}
