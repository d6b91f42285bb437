// Stand-in for the BabelStar video SDK's NetClient (a jar with native libraries, not served by any
// registry): nothing is contacted.
package com.babelstar.gviewer;

public class NetClient {

	public static int Initialize() {
		return 0;
	}

	public static int SetDirSvr(String lanIp, String wanIp, int port, int flag) {
		return 0;
	}

	public static int UnInitialize() {
		return 0;
	}
}
