package org.op.opencv.track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.utils.Converters;

public class TrackedFeatureTools {

	/**
	 * Returns the list of those tracked features in "inList" that are contained
	 * in the class group specified.
	 * 
	 * @param inList
	 *            List of tracked feature.
	 * @param needLocalInlier
	 *            The tracked feature should be marked as localInlier
	 * @param needForeground
	 *            The tracked feature should be marked as foreground.
	 * @param needGlobalInlier
	 *            The tracked feature should be marked as globalInlier.
	 * @param needGlobalInlier2
	 *            The tracked feature should be marked as globalInlier2.
	 * @return A subset of inlist.
	 */
	public static List<TrackedFeature> getGoodTrackedFeatures(
			List<TrackedFeature> inList, boolean needLocalInlier,
			boolean needForeground, boolean needGlobalInlier,
			boolean needGlobalInlier2) {
		List<TrackedFeature> outList = new ArrayList<TrackedFeature>();
		for (TrackedFeature tf : inList) {
			Classification c = tf.getClassification();
			// The cv error and cv status checks must always pass. A false need flag makes that
			// classification irrelevant, so with all flags false only the cv checks filter.
			if (c.isCvErrorOk() && c.isCvStatusOk()
					&& (c.isLocalInlier() || !needLocalInlier)
					&& (c.isGlobalInlier() || !needGlobalInlier)
					&& (c.isForeground() || !needForeground)
					&& (c.isGlobalInlier2() || !needGlobalInlier2))
				outList.add(tf);
		}
		return outList;
	}

	/**
	 * Creates Mats of the matched points.
	 * 
	 * @param list
	 * @return an array with first the previous points matrix, then the current
	 *         points matrix.
	 */
	public static Mat[] getMatchesMat(List<TrackedFeature> list) {
		ArrayList<Point> prevPtsList = new ArrayList<Point>();
		ArrayList<Point> curPtsList = new ArrayList<Point>();
		for (TrackedFeature tf : list) {
			prevPtsList.add(tf.getP1());
			curPtsList.add(tf.getP2());
		}
		// Index i in both Mats belongs to the same feature. The caller owns both Mats and must
		// release them.
		Mat prevPts = Converters.vector_Point2f_to_Mat(prevPtsList);
		Mat curPts = Converters.vector_Point2f_to_Mat(curPtsList);
		return new Mat[] { prevPts, curPts };
	}

	/**
	 * Methods to create the list of suggested TrackedFeatures from the prevPts
	 * and curPts.
	 * 
	 * @param ctx
	 * @param prevPts
	 *            points in the previous frame.
	 * @param curPts
	 *            points in the current frame.
	 * @param imageSize
	 *            in pixel
	 * @return
	 */
	public static List<TrackedFeature> getTrackedFeatures(IContext ctx,
			MatOfPoint2f prevPts, MatOfPoint2f curPts, Size imageSize) {
		List<TrackedFeature> list = new ArrayList<TrackedFeature>();
		Point[] prevPtsArr = prevPts.toArray();
		Point[] curPtsArr = curPts.toArray();
		// Points are paired by index. curPts must hold at least as many points as prevPts, or the
		// array access throws.
		for (int i = 0; i < prevPtsArr.length; i++) {
			TrackedFeature tf = new TrackedFeature(ctx, prevPtsArr[i],
					curPtsArr[i], imageSize);
			list.add(tf);
		}
		return list;
	}

	/**
	 * Sorts the TrackedFeatures according to ascending length
	 * 
	 * @param features
	 *            The list to modify.
	 */
	public static void sort(List<TrackedFeature> features) {
		// Sorts the given list in place. Collections.sort is stable, so features of equal length
		// keep their relative order.
		Collections.sort(features, new Comparator<TrackedFeature>() {
			public int compare(TrackedFeature f1, TrackedFeature f2) {
				// Double.compareTo places NaN lengths after all others and -0.0 before 0.0.
				return new Double(f1.getLength()).compareTo(f2.getLength());
			}
		});
	}

}
