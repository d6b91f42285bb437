/*
 * Shared int constants: four item kinds numbered 0 to 3, and SRV_NOTIFY set to 101.
 */
package com.dy.imsa.srv;

public class Var {
	public static final int IT_OTHER = 0;
	public static final int IT_MY = 1;
	public static final int IT_TIME = 2;
	public static final int IT_NOTIFY = 3;

	public static final int SRV_NOTIFY = 101;
}
