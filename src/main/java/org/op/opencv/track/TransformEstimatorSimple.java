/*
 * Fits a rigid transform (rotation, uniform scale and translation) to the previous and current
 * feature points. It returns null when either point set is missing or empty, or when the fit
 * throws; in the throwing case the error is logged first.
 */
package org.op.opencv.track;

import java.util.List;

import org.op.tools.app.IContext;
import org.op.tools.misc.StringTools;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.video.Video;

public class TransformEstimatorSimple extends TransformEstimatorBase {

	public TransformEstimatorSimple(IContext ctx) {
		super(ctx);
	}

	@Override
	public Mat estimateTransform(List<TrackedFeature> features, Size s, Mat dbgCurGray, int dbgIndex) {
		Mat[] mats=TrackedFeatureTools.getMatchesMat(features);
		Mat prevPtsMat=mats[0];
		Mat curPtsMat=mats[1];

		if ((prevPtsMat != null) && (prevPtsMat.width() > 0) && (prevPtsMat.height() > 0) && (curPtsMat != null)
				&& (curPtsMat.width() > 0) && (curPtsMat.height() > 0)) {
			try {
				return Video.estimateRigidTransform(prevPtsMat, curPtsMat, false);
			} catch (Exception e) {
				log(e.getMessage() + ": " + prevPtsMat + ", " + curPtsMat + new StringTools(getContext()).toStringWithStackTrace(e));
			} finally {
				// Releases only the point matrices; the returned transform matrix belongs to the
				// caller.
				cvt.release(prevPtsMat);
				cvt.release(curPtsMat);
			}
		}
		return null; // no features in range -> no transform
	}

}
