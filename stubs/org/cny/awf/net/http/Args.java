// Stand-in for the org.cny.awf HTTP framework, which no registry serves: chainable request arguments.
package org.cny.awf.net.http;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class Args {

	public static V A(String key, Object value) {
		return new V().A(key, value);
	}

	public static class V extends ArrayList<BasicNameValuePair> {
		private static final long serialVersionUID = 1L;

		/** Adds key=value to this list and returns it. */
		public V A(String key, Object value) {
			add(new BasicNameValuePair(key, String.valueOf(value)));
			return this;
		}
	}
}
