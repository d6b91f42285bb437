// Stand-in for the org.cny.awf HTTP framework, which no registry serves: a mutable holder.
package org.cny.awf.net.http;

public class Obj<T> {
	public T val;

	public Obj() {
	}
}
