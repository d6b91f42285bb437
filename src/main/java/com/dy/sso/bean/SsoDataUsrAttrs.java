/*
 * User attribute record with int fields tid, n_val, uid, oid and gno and several string fields,
 * all set and read through plain getters and setters with no checks.
 */
package com.dy.sso.bean;

public class SsoDataUsrAttrs {

	private int tid;
	/**
	 * Every String field except type starts as an empty string, so its getter returns "" rather
	 * than null until a setter changes it; type starts as null.
	 */
	private String a_key = "";
	private String a_name = "";
	private String s_val = "";
	private int n_val;
	private String val_t = "";
	private int uid;
	private int oid;
	private int gno;
    private String ns = "";
	private String status = "";

    private String type;

	public int getTid() {
		return tid;
	}
	public void setTid(int tid) {
		this.tid = tid;
	}
	public String getA_key() {
		return a_key;
	}
	public void setA_key(String a_key) {
		this.a_key = a_key;
	}
	public String getA_name() {
		return a_name;
	}
	public void setA_name(String a_name) {
		this.a_name = a_name;
	}
	public String getS_val() {
		return s_val;
	}
	public void setS_val(String s_val) {
		this.s_val = s_val;
	}
	public int getN_val() {
		return n_val;
	}
	public void setN_val(int n_val) {
		this.n_val = n_val;
	}
	public String getVal_t() {
		return val_t;
	}
	public void setVal_t(String val_t) {
		this.val_t = val_t;
	}
	public int getUid() {
		return uid;
	}
	public void setUid(int uid) {
		this.uid = uid;
	}
	public int getOid() {
		return oid;
	}
	public void setOid(int oid) {
		this.oid = oid;
	}
	public int getGno() {
		return gno;
	}
	public void setGno(int gno) {
		this.gno = gno;
	}
	public String getNs() {
		return ns;
	}
	public void setNs(String ns) {
		this.ns = ns;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Lists all twelve fields in declaration order; for example, tid 5 and a_key "k" start the
	 * text "SsoDataUsrAttrs [tid=5, a_key=k, ...", and an unset type prints as null.
	 */
	@Override
	public String toString() {
		return "SsoDataUsrAttrs [tid=" + tid + ", a_key=" + a_key
				+ ", a_name=" + a_name + ", s_val=" + s_val + ", n_val="
				+ n_val + ", val_t=" + val_t + ", uid=" + uid + ", oid=" + oid
				+ ", gno=" + gno + ", ns=" + ns + ", status=" + status
				+ ", type=" + type + "]";
	}
}
