package org.op.tools.numbers;

/**
 * A fraction shown as a percentage (1.0 = 100 %), e.g. in table cells.
 */
public class Percentage {

	private final double val;

	public Percentage(double val) {
		this.val = val;
	}

	/**
	 * The fraction, NaN if unknown.
	 */
	public double getVal() {
		return val;
	}
}
