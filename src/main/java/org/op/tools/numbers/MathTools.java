package org.op.tools.numbers;

/**
 * Small numeric helpers. The instance kept in AppTools only gives access; all helpers are static.
 */
public class MathTools {

	/**
	 * Tolerance of {@link #equals(double, double)}.
	 */
	private static final double EPSILON = 1e-9;

	public MathTools() {
		super();
	}

	/**
	 * Limits val to min..max; if min is above max, min wins.
	 */
	public static int clamp(int val, int min, int max) {
		return Math.max(min, Math.min(max, val));
	}

	public static long clamp(long val, long min, long max) {
		return Math.max(min, Math.min(max, val));
	}

	public static float clamp(float val, float min, float max) {
		return Math.max(min, Math.min(max, val));
	}

	public static double clamp(double val, double min, double max) {
		return Math.max(min, Math.min(max, val));
	}

	/**
	 * True when both values differ by less than a tiny tolerance, e.g. for angles after arithmetic.
	 */
	public static boolean equals(double d1, double d2) {
		return Math.abs(d1 - d2) < EPSILON;
	}

	/**
	 * Rounds val to the nearest multiple of multiple (as codecs want for frame sizes), but never
	 * below one multiple for a positive val: 1917 with 8 gives 1920, 3 with 8 gives 8.
	 */
	public static int getAsMultipleOf(int val, int multiple) {
		int m = Math.round((float) val / multiple) * multiple;
		if (m == 0 && val > 0) {
			m = multiple;
		}
		return m;
	}
}
