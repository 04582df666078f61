package org.op.tools.misc;

import java.util.Arrays;
import java.util.Objects;

/**
 * Static helpers for arrays.
 */
public class ArrayTools {

	/**
	 * True if an element equals val (null-safe); false for a null array.
	 */
	public static boolean contains(Object[] arr, Object val) {
		if (arr == null) {
			return false;
		}
		for (Object o : arr) {
			if (Objects.equals(o, val)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same length and the same elements; two nulls are equal.
	 */
	public static boolean equals(float[] a1, float[] a2) {
		return Arrays.equals(a1, a2);
	}

	/**
	 * The largest element, Long.MIN_VALUE for an empty array.
	 */
	public static long getMax(long[] arr) {
		long max = Long.MIN_VALUE;
		for (long l : arr) {
			max = Math.max(max, l);
		}
		return max;
	}
}
