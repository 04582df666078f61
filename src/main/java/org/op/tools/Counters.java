/*
 * Counts named events in one static map and renders them as one "key: count" line per entry, in
 * HashMap iteration order. inc does nothing while ENABLED is false.
 */
package org.op.tools;

import java.util.HashMap;

public class Counters {
	private static boolean PRINTEACH = false;
	
	public static String getString() {
		String str="";
		for(String key : counters.keySet()) {
			str+=key+": "+counters.get(key)+"\n";
		}
		return str;
	}

	public static String COUNT_HTTP_REQ = "HTTP_REQ";
	public static String COUNT_MAT_CREATED = "MAT_CREATED";
	public static String COUNT_MAT_RELEASED = "MAT_RELEASED";

	private static boolean ENABLED = false;

	private static HashMap<String, Long> counters = new HashMap<String, Long>();
	
	public synchronized static void inc(String id) {
		if(!ENABLED) return;
		
		// An id seen for the first time starts at 0, so its first inc stores 1.
		if(!counters.containsKey(id)) {
			counters.put(id, 0L);
		}

		long inc = counters.get(id)+1L;
		counters.put(id, inc);

		if(PRINTEACH) System.out.println(id+": "+inc);
	}
}
