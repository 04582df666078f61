package org.op.opencv.track;

import java.util.List;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Size;

public class Trans2DCalc extends CvContextOwner {

	/**
	 * Minimum number of good point correspondences needed to estimate the
	 * frame transformation.
	 */
	private final static int MIN_FEATURES_FOR_ESTIMATE_TRANSFORM = 5;

	/**
	 * The algorithm to match the corresponding points in sequential frames.
	 */
	IPointsMatcher pointsMatcher = new PointsMatcherOpticalFlow(getContext());

	/**
	 * The algorithm to calculate the transformation of one point cloud to
	 * another point cloud.
	 */
	TransformEstimatorBase transformEstimator = new TransformEstimatorSimple(
			getContext());

	/**
	 * Checks if the transformation is zero.
	 */
	TransformZeroCheck zeroCheck = new TransformZeroCheck();

	/**
	 * The segmentation algorith to find features within the background.
	 */
	BgFgSegmentation bgfgSeg = new BgFgSegmentation(getContext());

	/**
	 * Creates a new Trans2DCalc object with a given context.
	 * 
	 * @param ctx
	 */
	public Trans2DCalc(IContext ctx) {
		// The field initializers call getContext() and run after this super call, so the matcher,
		// estimator and segmentation receive the given context.
		super(ctx);
	}

	/**
	 * Classifies the TrackedFeatures according to cv error, next stage checks,
	 * etc.
	 * 
	 * @param allTrackedFeatures
	 *            List of the tracked features which should be classified.
	 * @param status
	 *            Features status, as returned by the points matcher.
	 * @param err
	 *            Features error, as returned by the points matcher.
	 */
	private void classifyFeatures(List<TrackedFeature> allTrackedFeatures,
			MatOfByte status, MatOfFloat err, int frameIndex) {

		// The classifiers run in array order over the same list. ClassifierForeground reads the
		// mask from the segmentation that getTrans computes beforehand, so calcSegmentation must
		// come first.
		Classifier[] classifiers = new Classifier[] {
				new ClassifierCvStatus(status, err),
				new ClassifierLocalInlier(getContext()),
				new ClassifierForeground(getContext(),
						bgfgSeg.getErodedDilatedMask(), frameIndex),
				new ClassifierGlobalInlierLength(),
				new ClassifierGlobalInlierLength2() };
		for (Classifier cs : classifiers) {
			cs.classify(allTrackedFeatures);
		}
	}

	/**
	 * Returns the transformation between the previous and the current frame.
	 * 
	 * @param curGray
	 *            Gray scaled current frame M.
	 * @param prevGray
	 *            Gray scaled previous frame
	 * @return ImmutuableTranformation2D free of unnecessary resources.
	 */
	public Trans2D getTrans(Mat curGray, Mat prevGray, int curFrameIndex) {

		MatOfPoint prevPts = new MatOfPoint();
		MatOfPoint2f curPts2f = new MatOfPoint2f();
		MatOfByte status = new MatOfByte();
		MatOfFloat err = new MatOfFloat();
		MatOfPoint2f prevPts2f = new MatOfPoint2f();
		Mat tMat = cvt.createMat();
		try {

			// run the background segmentation algorithm
			bgfgSeg.calcSegmentation(curGray);

			try {
				pointsMatcher.matchPoints(prevGray, curGray, prevPts,
						prevPts2f, curPts2f, status, err);
			} catch (Exception ex) {
				// A matcher failure yields a zero transform. The finally block still releases the
				// Mats.
				return getZeroTranslation();
			}

			// Calculate the TrackedFeatures
			Size s = curGray.size();
			List<TrackedFeature> allTrackedFeatures = TrackedFeatureTools
					.getTrackedFeatures(getContext(), prevPts2f, curPts2f, s);

			// classify the features into the groups
			classifyFeatures(allTrackedFeatures, status, err, curFrameIndex);

			Trans2DDebug dbg = new Trans2DDebug(getContext());
			// The debug image shows every feature with its classification, before filtering.
			dbg.paintDebugImage(curGray, allTrackedFeatures, curFrameIndex);

			// Now get the TrackedFeatures groups one by one
			List<TrackedFeature> goodTrackedFeatures = TrackedFeatureTools
					.getGoodTrackedFeatures(allTrackedFeatures, true, true,
							true, true);

			// The log codes "0", "02" and "03" tell the three zero-result paths apart.
			log(curFrameIndex + ". good: " + goodTrackedFeatures.size() + "....");

			// Fewer than five fully classified features are treated as too few to estimate from,
			// so the frame counts as unmoved.
			if (goodTrackedFeatures.size() < MIN_FEATURES_FOR_ESTIMATE_TRANSFORM) {
				log("0");
				return getZeroTranslation();
			}

			cvt.release(tMat);
			tMat = null;
			tMat = transformEstimator.estimateTransform(goodTrackedFeatures, s,
					curGray, curFrameIndex);
			// An empty estimator result is also mapped to a zero transform.
			if (tMat == null || tMat.total() == 0 || tMat.get(0, 0) == null) {
				log("02");
				return getZeroTranslation();
			}
			Trans2D t2dt = transformEstimator.getTrans(tMat, s);

			log(t2dt.toString());

			return t2dt;
		} catch (Exception ex) {
			log("03");
			return getZeroTranslation();
		} finally {
			// Release errors are swallowed so they cannot replace the value already being
			// returned.
			try {

				cvt.release(prevPts);
				cvt.release(curPts2f);
				cvt.release(status);
				cvt.release(err);
				cvt.release(prevPts2f);
				cvt.release(tMat);

			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Creates a t2d with no transformation.
	 * 
	 * @return
	 */
	private Trans2D getZeroTranslation() {
		return new Trans2D(getContext(), 0, 0, 0);
	}

}
