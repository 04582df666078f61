/*
 * No-op debug painting hooks: every overload of paintDebugImage, static or instance, has an empty
 * body, so callers can leave debug calls in the tracking code and nothing is drawn or written.
 */
package org.op.opencv.track;

import java.util.List;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.opencv.core.Mat;

/**
 * Debug image painting; the methods do nothing while debugging is disabled.
 */
public class Trans2DDebug extends CvContextOwner {

	private static final String OUTFLDR = "/Users/dev/Desktop/test/out/";
	private static final boolean ENABLED = false;

	public static void paintDebugImage(Mat curGray, List<TrackedFeature> all, List<TrackedFeature> good, String str, int index) {
	}

	public static void paintDebugImage(Mat curGray, Trans2D t2d, List<TrackedFeature> all, int index) {
	}

	/**
	 * The instance is needed only for the instance overload of paintDebugImage.
	 */
	public Trans2DDebug(IContext ctx) {
		super(ctx);
	}

	public void paintDebugImage(Mat curGray, List<TrackedFeature> features, int index) {
	}

	public static void paintDebugImage(Mat curGray, Trans2D t2dt, Mat prevPtsMat, Mat curPtsMat, int index) {
	}

}
