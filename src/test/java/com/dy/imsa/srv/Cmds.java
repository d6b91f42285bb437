package com.dy.imsa.srv;

import com.dy.imsa.ImTest;

/** Reads the service's command queue and own id for tests outside this package. */
public class Cmds {
	public static void drain(final ImSrv ims) throws Exception {
		ImTest.until(() -> ims.cmdh.ec() == 0);
	}

	public static String mine(ImSrv ims) {
		return ims.mine == null ? null : ims.mine.id_g;
	}
}
