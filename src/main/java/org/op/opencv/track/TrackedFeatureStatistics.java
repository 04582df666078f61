package org.op.opencv.track;

import java.util.List;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.opencv.core.Point;

public class TrackedFeatureStatistics extends CvContextOwner {

	/**
	 * Returns a calculation object for statistical parameters of a tracked
	 * feature list.
	 * 
	 */
	public TrackedFeatureStatistics(IContext ctx) {
		super(ctx);
	}

	/**
	 * Returns the mean translation for a list of feature tranformation. The
	 * error value can be ignored here. A null or empty list gives a zero
	 * translation.
	 * 
	 * @param t2dlist
	 * @return
	 */
	public Trans2D getMeanTrans(List<FeatureSubsetTransformation> t2dlist) {
		double meanx = 0;
		double meany = 0;
		// A null or empty list skips both the sum and the division, so the result is (0,0) rather
		// than the NaN that 0/0 would give.
		if (t2dlist != null && t2dlist.size() > 0) {
			for (FeatureSubsetTransformation t2d : t2dlist) {
				meanx = meanx + t2d.getT2d().getX();
				meany = meany + t2d.getT2d().getY();
			}
			meanx = meanx / t2dlist.size();
			meany = meany / t2dlist.size();
		}
		// Rotation is always 0 here; only the x and y translations are averaged.
		return new Trans2D(getContext(), meanx, meany, 0);
	}

	/**
	 * Return the mean vector for a list of tracked feature.
	 * 
	 * @param tfList
	 * @return
	 */
	public Point getMeanVector(List<TrackedFeature> tfList) {
		double x = 0;
		double y = 0;
		// No empty check: an empty list divides 0 by 0, so both components are NaN, and a null
		// list throws. getVariance checks for empty first.
		for (TrackedFeature tf : tfList) {
			// Each feature's vector is P2 minus P1. Example: P1 (10,5) and P2 (13,1) give (3,-4).
			x = x + tf.getP2().x - tf.getP1().x;
			y = y + tf.getP2().y - tf.getP1().y;
		}
		x = x / tfList.size();
		y = y / tfList.size();
		return new Point(x, y);
	}

	/**
	 * Returns the transformation with the smallest length in pixel.
	 * 
	 * @param t2dlist
	 *            List of tranformations .
	 * @return The tranformation with minimum length. Returns null if the list
	 *         is empty or null.
	 */
	public Trans2D getMinimumTrans(List<FeatureSubsetTransformation> t2dlist) {
		Trans2D min = null;
		if (t2dlist == null || t2dlist.size() <= 0)
			return null;
		for (FeatureSubsetTransformation t2d : t2dlist) {
			Trans2D thisT = t2d.getT2d();
			if (min == null) {
				min = thisT;
				continue;
			}
			double minL = Math.sqrt(min.getX() * min.getX() + min.getY()
					* min.getY());
			double thisL = Math.sqrt(thisT.getX() * thisT.getX() + thisT.getY()
					* thisT.getY());
			// The strict comparison keeps the earliest element when two lengths are equal.
			if (minL > thisL)
				min = thisT;
		}
		return min;
	}

	/**
	 * Return the standard deviation for tracked features.
	 * 
	 * @param tfList
	 * @return
	 */
	public double getStdDev(List<TrackedFeature> tfList) {
		double var = getVariance(tfList);
		return Math.sqrt(var);
	}

	/**
	 * Return the standard deviation for feature transformation. The error value
	 * should be set outside.
	 * 
	 * @param tfList
	 * @return
	 */
	public double getStdDevTrans(List<FeatureSubsetTransformation> tfList) {
		double var = getVarianceTrans(tfList);
		return Math.sqrt(var);
	}

	/**
	 * Returns the variance. Variance measure the mean diviations (squared) of
	 * translation vectors from their overall mean value
	 * 
	 * @param tfList
	 * @return
	 */
	private double getVariance(List<TrackedFeature> tfList) {
		// Returns 0 for an empty list before getMeanVector would divide by zero. A null list
		// throws here.
		if (tfList.size() == 0)
			return 0;
		Point mean = getMeanVector(tfList);
		double distSquaredSum = 0;
		for (TrackedFeature tf : tfList) {
			Point tfVect = new Point(tf.getP2().x - tf.getP1().x, tf.getP2().y
					- tf.getP1().y);
			// distance vector
			Point distVect = new Point(tfVect.x - mean.x, tfVect.y - mean.y);
			// distance, squared
			double distanceSquared = Math.pow(distVect.x, 2)
					+ Math.pow(distVect.y, 2);
			distSquaredSum = distSquaredSum + distanceSquared;
		}
		// variance
		return distSquaredSum / tfList.size();
	}

	/**
	 * Returns the Variance for the Translation.
	 * 
	 * @param t2dlist
	 * @return
	 */
	private double getVarianceTrans(List<FeatureSubsetTransformation> t2dlist) {
		// The same guard applies. A null list throws on size() here, even though getMeanTrans
		// itself would accept null.
		if (t2dlist.size() == 0)
			return 0;
		Trans2D mean = getMeanTrans(t2dlist);
		double distSquaredSum = 0;
		for (FeatureSubsetTransformation fst : t2dlist) {
			Trans2D tf = fst.getT2d();
			// distance vector
			Trans2D distVect = new Trans2D(getContext(),
					tf.getX() - mean.getX(), tf.getY() - mean.getY(), 0);
			// distance, squared
			double distanceSquared = Math.pow(distVect.getX(), 2)
					+ Math.pow(distVect.getY(), 2);
			distSquaredSum = distSquaredSum + distanceSquared;
		}
		// variance
		return distSquaredSum / t2dlist.size();
	}
}
