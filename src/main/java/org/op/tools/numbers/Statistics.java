package org.op.tools.numbers;

import java.util.Arrays;

/**
 * Mean, (population) standard deviation and median of a set of values. An empty set gives NaN.
 */
public class Statistics {

	private final double[] vals;

	public Statistics(double[] values) {
		this.vals = values.clone();
	}

	/**
	 * Null entries are skipped.
	 */
	public Statistics(Double[] values) {
		this.vals = Arrays.stream(values).filter(v -> v != null).mapToDouble(Double::doubleValue).toArray();
	}

	public double getMean() {
		double sum = 0;
		for (double v : vals) {
			sum += v;
		}
		return sum / vals.length;
	}

	public double getStdDev() {
		double mean = getMean();
		double sum = 0;
		for (double v : vals) {
			sum += (v - mean) * (v - mean);
		}
		return Math.sqrt(sum / vals.length);
	}

	/**
	 * The middle value; for an even count the mean of the two middle values.
	 */
	public double getMedian() {
		if (vals.length == 0) {
			return Double.NaN;
		}
		double[] sorted = vals.clone();
		Arrays.sort(sorted);
		int mid = sorted.length / 2;
		return sorted.length % 2 == 1 ? sorted[mid] : (sorted[mid - 1] + sorted[mid]) / 2.0;
	}
}
