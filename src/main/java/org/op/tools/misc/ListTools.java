package org.op.tools.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Static helpers for lists.
 */
public class ListTools {

	/**
	 * Sorts the list in place in natural order.
	 */
	public static <T extends Comparable<? super T>> void sort(List<T> list) {
		Collections.sort(list);
	}

	/**
	 * A new list without duplicates, keeping the first occurrence of each value in order.
	 */
	public static <T> List<T> getUniqueValues(List<T> list) {
		return new ArrayList<>(new LinkedHashSet<>(list));
	}

	/**
	 * True for null or an empty list.
	 */
	public static boolean isEmptyList(List<?> list) {
		return list == null || list.isEmpty();
	}
}
