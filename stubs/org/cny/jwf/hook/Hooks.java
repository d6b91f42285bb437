// Stand-in for the org.cny.jwf hook registry, which no registry serves: named hooks called by the framework.
package org.cny.jwf.hook;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Hooks {
	private static final Logger L = LoggerFactory.getLogger(Hooks.class);
	private static final Map<Class<?>, List<Hookable>> HS = new ConcurrentHashMap<Class<?>, List<Hookable>>();

	public interface Hookable {
		int onCall(Object[] args);
	}

	public static void add(Class<?> key, Hookable h) {
		List<Hookable> hs = HS.get(key);
		if (hs == null) {
			synchronized (HS) {
				hs = HS.get(key);
				if (hs == null) {
					hs = new CopyOnWriteArrayList<Hookable>();
					HS.put(key, hs);
				}
			}
		}
		hs.add(h);
	}

	/** Calls every hook added under key; returns the last result (0 when none). */
	public static int call(Class<?> key, Object... args) {
		List<Hookable> hs = HS.get(key);
		int r = 0;
		if (hs == null) {
			return r;
		}
		for (Hookable h : hs) {
			try {
				r = h.onCall(args);
			} catch (Throwable e) {
				L.warn("hook error", e);
			}
		}
		return r;
	}
}
