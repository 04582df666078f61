/*
 * Logs a named step through the root context, together with the milliseconds since the same
 * thread's previous step. Threads are told apart by name.
 */
package org.op.tools;

import java.util.HashMap;

import org.op.tools.app.ContextFactory;

public class TraceTools {
	private static HashMap<String, Long> lastLogMap = new HashMap<>();

	private static long getLastLog(String tName) {
		Long l = lastLogMap.get(tName);
		if(l==null) {
			return 0;
		} else {
			return l;
		}
	}
	
	public static synchronized void printStep(String step) {
		long now = System.currentTimeMillis();
		String tName = Thread.currentThread().getName();
		
		long last = getLastLog(tName);
		// A stored time of 0 means this thread has logged no step yet, so "---" is shown instead
		// of an interval.
		if(last > 0) {
			ContextFactory.getRoot().log(step + ", " + (now - last) + "ms, " + tName);
		} else {
			ContextFactory.getRoot().log(step + ", ---, " + tName);
		}
		
		lastLogMap.put(tName, now);
	}
}
