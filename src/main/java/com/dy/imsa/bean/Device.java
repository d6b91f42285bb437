/*
 * Device record with id, type and ip; Res wraps one with a code (default -1), an empty Device and
 * a null err.
 */
package com.dy.imsa.bean;

public class Device {
	public static class Res {
		public int code = -1;
		public Device data = new Device();
		public String err = null;
	}
	
	public String id;
	public String type;
	public String ip;
}
