/*
 * Response record for a waiter entry (uuid, type, alias, img, numeric id, role, name); the
 * anonymous TypeToken subclasses keep the generic type so Gson can parse single and list
 * responses.
 */
package com.dy.imsa.bean;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.cny.awf.net.http.cres.CRes;

public class Waiter extends CRes.BaseRes<Waiter> {

	@Override
	public TypeToken<CRes<Waiter>> createToken() {
		return new TypeToken<CRes<Waiter>>() {
		};
	}

	@Override
	public TypeToken<CRes<List<Waiter>>> createTokenL() {
		return new TypeToken<CRes<List<Waiter>>>() {
		};
	}

	public String uuid;
	public String type;
	public String alias;
	public String img;
	public long id;
	public String role;
	public String name;
}
