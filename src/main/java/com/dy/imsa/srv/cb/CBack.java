/*
 * Single-method asynchronous callback receiving a result of type T and an Exception.
 */
package com.dy.imsa.srv.cb;

public abstract class CBack<T> {
	public abstract void done(T r, Exception err);
}
