// Stand-in for the outside framework's IM login bean: the reply of a login or logout on the IM socket.
package org.cny.jwf.netw.bean;

public class Con {
	public String token;
	public String r;

	@Override
	public String toString() {
		return "token:" + token + ",r:" + r;
	}

	public static class Res {
		public int code;
		public String err;
		public Con res;

		@Override
		public String toString() {
			return "code:" + code + ",err:" + err + ",res:" + res;
		}
	}
}
