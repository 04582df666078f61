/*
 * Holds one instance of T per context in a thread-safe map. put replaces any earlier entry, get
 * returns null when there is none, and ConcurrentHashMap rejects null keys and values with
 * NullPointerException.
 */
package org.op.tools.app;

import java.util.concurrent.ConcurrentHashMap;

public class SingletonsPerContext<T> {
	private final ConcurrentHashMap<IContext, T> ctxInstances = new ConcurrentHashMap<>();
	
	public T get(IContext ctx) {
		return ctxInstances.get(ctx);
	}

	public void put(IContext ctx, T objInst) {
		ctxInstances.put(ctx, objInst);
	}
}
