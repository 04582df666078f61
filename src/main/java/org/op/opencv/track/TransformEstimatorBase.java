/*
 * Base for estimators that turn a list of tracked features into a 2x3 transform matrix. getTrans
 * decomposes such a matrix into a Trans2D.
 */
package org.op.opencv.track;

import java.util.List;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public abstract class TransformEstimatorBase extends CvContextOwner {

	public TransformEstimatorBase(IContext ctx) {
		super(ctx);
	}

	public abstract Mat estimateTransform(List<TrackedFeature> features, Size s, Mat dbgCurGray, int dbgIndex);

	public Trans2D getTrans(Mat tMat, Size s) {
		// decompose the affine transformation into translation, rotation and scale
		double x=tMat.get(0, 2)[0];
		double y=tMat.get(1, 2)[0];
		double a=Math.atan2(tMat.get(1, 0)[0], tMat.get(0, 0)[0]);
		// Same decomposition as Trans2D_OutMark, but without rounding: scale 1.1 on a 640-wide
		// image adds 32 to x.
		double tscale=Math.signum(tMat.get(0, 0)[0])
				* Math.sqrt(Math.pow(tMat.get(0, 0)[0], 2) + Math.pow(tMat.get(0, 1)[0], 2));

		return new Trans2D(getContext(), x + (tscale - 1) * s.width / 2.0, y + (tscale - 1) * s.height / 2.0, a);
	}
}
