// Stand-in for the outside framework's CodeException: an exception carrying a numeric code.
package org.cny.awf.util;

public class CodeException extends Exception {
	private static final long serialVersionUID = 1L;

	public final int code;

	public CodeException(int code, String msg) {
		super(msg);
		this.code = code;
	}
}
