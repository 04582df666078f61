/*
 * Removes spikes from a per-frame list of 2D transforms, in place. For each frame it gathers x, y
 * and angle values from a sliding window of neighbours. If any component lies at least three
 * standard deviations from its window mean, the frame is replaced by a transform built from the
 * three means.
 */
package org.op.opencv.track;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.numbers.Statistics;

public class Trans2DOutliersCalc extends CvContextOwner {

	/**
	 * Half-width of the window; a frame well inside the list sees 30 values.
	 */
	private static final int WINDOW_TRANS_OUTLIERS = 15;

	public Trans2DOutliersCalc(IContext ctx) {
		super(ctx);
	}

	/**
	 * Any exception is swallowed. If the list is unmodifiable, clear() throws and the list is left
	 * unchanged.
	 */
	public void fixOutliers(List<Trans2D> frameTransList) {
		try {
			Trans2D[] t2dArrOrig = frameTransList.toArray(new Trans2D[frameTransList.size()]);
			// Results go to a separate array, so later windows still read only original values and
			// a replaced frame never shifts its neighbours' statistics.
			Trans2D[] t2dArrFixed = new Trans2D[t2dArrOrig.length];

			for (int i = 0; i < t2dArrOrig.length; i++) {
				// The window runs from i - 15 to i + 14, clipped to the list, e.g. i = 20 uses
				// entries 5 to 34, 30 values. A component with zero spread never flags the frame;
				// a flagged frame has all three replaced with their means.
				double[] xs = getXs(t2dArrOrig, i); // Math.max(0, i - 15), i + 15
				Statistics xstat = new Statistics(xs);

				double[] ys = getYs(t2dArrOrig, i); // Math.max(0, i - 15), i + 15
				Statistics ystat = new Statistics(ys);

				double[] as = getAs(t2dArrOrig, i); // Math.max(0, i - 15), i + 15
				Statistics astat = new Statistics(as);

				// For example, a window with x mean 2 and stddev 1 flags an x of 5, because the
				// difference of 3 meets the >= test.
				if ((xstat.getStdDev() > 0 && Math.abs(t2dArrOrig[i].getX() - xstat.getMean()) >= (3 * xstat.getStdDev()))
						|| (ystat.getStdDev() > 0 && Math.abs(t2dArrOrig[i].getY() - ystat.getMean()) >= (3 * ystat.getStdDev()))
						|| (astat.getStdDev() > 0 && Math.abs(t2dArrOrig[i].getA() - astat.getMean()) >= (3 * astat.getStdDev()))) {

					Trans2D avgTrans = new Trans2D(getContext(), xstat.getMean(), ystat.getMean(), astat.getMean(), null);
					t2dArrFixed[i] = avgTrans;
				} else {
					t2dArrFixed[i] = t2dArrOrig[i];
				}
			}

			// The caller's own list is refilled, so its size and order stay the same.
			frameTransList.clear();
			for (int i = 0; i < t2dArrFixed.length; i++) {
				frameTransList.add(t2dArrFixed[i]);
			}
		} catch (Exception ignore) {
		}

	}

	/**
	 * Each window holds at least entry i, since j starts at max(0, i - 15) <= i and stops before i
	 * + 15.
	 */
	private double[] getAs(Trans2D[] t2dArr, int i) {
		List<Double> vals = new ArrayList<>();
		for (int j = Math.max(0, i - WINDOW_TRANS_OUTLIERS); j < t2dArr.length && j < (i + WINDOW_TRANS_OUTLIERS); j++) {
			vals.add(t2dArr[j].getA());
		}
		double[] valsArr = new double[vals.size()];
		for (int j = 0; j < valsArr.length; j++) {
			valsArr[j] = vals.get(j);
		}
		return valsArr;
	}

	private double[] getXs(Trans2D[] t2dArr, int i) {
		List<Double> vals = new ArrayList<>();
		for (int j = Math.max(0, i - WINDOW_TRANS_OUTLIERS); j < t2dArr.length && j < (i + WINDOW_TRANS_OUTLIERS); j++) {
			vals.add(t2dArr[j].getX());
		}
		double[] valsArr = new double[vals.size()];
		for (int j = 0; j < valsArr.length; j++) {
			valsArr[j] = vals.get(j);
		}
		return valsArr;
	}

	private double[] getYs(Trans2D[] t2dArr, int i) {
		List<Double> vals = new ArrayList<>();
		for (int j = Math.max(0, i - WINDOW_TRANS_OUTLIERS); j < t2dArr.length && j < (i + WINDOW_TRANS_OUTLIERS); j++) {
			vals.add(t2dArr[j].getY());
		}
		double[] valsArr = new double[vals.size()];
		for (int j = 0; j < valsArr.length; j++) {
			valsArr[j] = vals.get(j);
		}
		return valsArr;
	}

}
