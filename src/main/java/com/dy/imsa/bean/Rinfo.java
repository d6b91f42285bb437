/*
 * Response record with r, alias, img and type that converts to and from ImDbI.MsgG. The two token
 * methods return anonymous TypeToken subclasses so that Gson keeps the full generic type for a
 * single or list response.
 */
package com.dy.imsa.bean;

import com.dy.imsa.srv.ImDbI;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.cny.awf.net.http.cres.CRes;

public class Rinfo extends CRes.BaseRes<Rinfo> implements Serializable {

	private static final long serialVersionUID = -958306237449694982L;

	@Override
	public TypeToken<CRes<Rinfo>> createToken() {
		return new TypeToken<CRes<Rinfo>>() {
		};
	}

	@Override
	public TypeToken<CRes<List<Rinfo>>> createTokenL() {
		return new TypeToken<CRes<List<Rinfo>>>() {
		};
	}

	public String r;
	public String alias;
	public String img;

	public int type;

	/**
	 * Uses the type argument rather than the type field, stamps the current time in milliseconds,
	 * and passes null and 0 for the third and last arguments.
	 */
	public ImDbI.MsgG toMsg(int type) {
		ImDbI.MsgG mg = new ImDbI.MsgG(r,
				alias,
				null,
				img,
				type,
				new Date().getTime(),
				0);
		return mg;
	}

	/**
	 * Copies id_g, alias_g, img_g and type_g back into the matching fields of a new instance.
	 */
	public static Rinfo byMsg(ImDbI.MsgG mg) {
		Rinfo ri = new Rinfo();
		ri.r = mg.id_g;
		ri.alias = mg.alias_g;
		ri.img = mg.img_g;
		ri.type = mg.type_g;
		return ri;
	}
}
