// Stand-in for the outside framework's IM message bean (org.cny.jwf.im.Msg).
package org.cny.jwf.im;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Msg implements Serializable {
	private static final long serialVersionUID = 1L;

	public String i;
	public String s;
	public String[] r;
	public String a;
	public int t;
	public byte[] c;
	public long time;
	public int status;
	public float rate;
	public long idx;

	public Msg() {
	}

	public Msg(String s, String r, int t, byte[] c, int status) {
		this.s = s;
		this.r = new String[] { r };
		this.t = t;
		this.c = c;
		this.status = status;
	}

	public void setCs(String cs) {
		this.c = cs.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		return "i:" + i + ",s:" + s + ",r:" + Arrays.toString(r) + ",a:" + a + ",t:" + t + ",c:"
				+ (c == null ? null : new String(c, StandardCharsets.UTF_8)) + ",time:" + time + ",status:" + status;
	}
}
