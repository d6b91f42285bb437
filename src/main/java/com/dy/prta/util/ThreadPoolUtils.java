package com.dy.prta.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The process-wide pool that runs background work.
 */
public class ThreadPoolUtils {

	private static final ExecutorService POOL = Executors.newCachedThreadPool();

	public static ExecutorService getInstance() {
		return POOL;
	}
}
