package org.op.opencv.track;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.Statistics;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.features2d.DescriptorExtractor;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.FeatureDetector;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;
import org.opencv.video.Video;

/**
 * Calculates the 2D transform between two frames using a background /
 * foreground segmentation mask
 * 
 */

public class Trans2DCalcWithBackgroundForegroundSegmentation extends CvContextOwner {

	/**
	 * Structuring-element sizes. Erosion first removes foreground specks under about 5 px wide.
	 * The larger dilation then grows the remaining blobs, so points near their edges also count as
	 * foreground.
	 */
	private static final int SIZE_ERODE = 5;
	private static final int SIZE_DILATE = 20;
	/**
	 * Mask values at or above this count as foreground. Anything lower, including the 0 returned
	 * for unreadable pixels, counts as background.
	 */
	private static final int MASKVAL_THRESH = 250;

	public Trans2DCalcWithBackgroundForegroundSegmentation(IContext ctx) {
		super(ctx);
	}

	/**
	 * Returns null for empty input or when OpenCV throws, so callers must null-check. fullAffine
	 * false limits the result to rotation, uniform scale and translation.
	 */
	private Mat estimateRigidTransform(Mat prevPtsMat, Mat curPtsMat) {
		if (prevPtsMat == null || prevPtsMat.width() <= 0 || prevPtsMat.height() <= 0 || curPtsMat == null || curPtsMat.width() <= 0 || curPtsMat.height() <= 0) {
			return null;
		}
		try {
			return Video.estimateRigidTransform(prevPtsMat, curPtsMat, false);
		} catch (Exception e) {
			log(e.getMessage() + ": " + prevPtsMat + ", " + curPtsMat + new StringTools(getContext()).toStringWithStackTrace(e));
			return null;
		}
	}

	/**
	 * Coordinates are truncated toward zero. Out-of-range points, a null mask or a failed read all
	 * yield 0, which is read as background.
	 */
	private double getBgfgMaskVal(Mat bgfgMask, Point prevPt) {
		int x = (int) prevPt.x;
		int y = (int) prevPt.y;
		double maskVal = 0;

		try {
			if (bgfgMask != null) {
				if (y >= 0 && y < bgfgMask.rows() && x >= 0 && x < bgfgMask.cols()) {
					if (bgfgMask.get(y, x) != null) {
						maskVal = bgfgMask.get(y, x)[0];
					}
				}

			}
		} catch (Exception e) {
		}

		return maskVal;
	}

	/**
	 * Euclidean displacement per point, e.g. (0,0) to (3,4) gives 5. curPtsArr must be at least as
	 * long as prevPtsArr.
	 */
	private float[] getDistanceArr(Point[] prevPtsArr, Point[] curPtsArr) {
		float[] dist = new float[prevPtsArr.length];
		for (int i = 0; i < prevPtsArr.length; i++) {
			dist[i] = (float) Math.sqrt(Math.pow((curPtsArr[i].x - prevPtsArr[i].x), 2) + Math.pow((curPtsArr[i].y - prevPtsArr[i].y), 2));
		}
		return dist;
	}

	/**
	 * bgPoint true marks a point excluded from the statistics, either as foreground or as outside
	 * the mask. Only tracked points with bgPoint false can become inliers.
	 */
	private boolean[] getDistanceInliers(Mat erodeDilateBgFgMask, float[] distArr, Point[] curPtsArr, byte[] statusBytes) {

		List<Double> distBgPoints = new ArrayList<>();
		boolean[] inliers = new boolean[statusBytes.length];
		boolean[] bgPoint = new boolean[statusBytes.length];

		// set everything to false
		for (int i = 0; i < inliers.length; i++) {
			inliers[i] = false;
			bgPoint[i] = false;
		}

		// ==================mean calculation =================
		// ignore foreground distance points in calculating stddev mean and
		// median
		int allTrackedPoints = 0;
		for (int i = 0; i < statusBytes.length; i++) {
			if (statusBytes[i] > 0) {
				allTrackedPoints++;

				Point point = curPtsArr[i];
				if ((point.x < 0) || point.y < 0 || point.x >= (erodeDilateBgFgMask.width()) || point.y >= (erodeDilateBgFgMask.height())) {
					// points outside the mask are excluded from the stats
					bgPoint[i] = true;
				} else {
					double maskVal = getBgfgMaskVal(erodeDilateBgFgMask, point);
					if (maskVal < MASKVAL_THRESH) {
						bgPoint[i] = false;
						distBgPoints.add((double) distArr[i]);
					} else {
						bgPoint[i] = true;
					}
				}
			}
		}

		// if too few background points, then return blank so that everything is
		// marked as an outlier
		if (distBgPoints.size() < 3 || (((float) distBgPoints.size() / allTrackedPoints) < 0.33)) {
			// The size check runs first, so allTrackedPoints is at least 3 when the ratio divides
			// by it. Example: 10 tracked points with 3 in the background give 0.30, below 0.33, so
			// all become outliers.
			return inliers;
		}

		Double[] distListArr = distBgPoints.toArray(new Double[distBgPoints.size()]);
		Statistics st = new Statistics(distListArr);
		double stddev = st.getStdDev();

		double mean = st.getMean();
		double median = st.getMedian();

		// ==================confidence calculation =================
		// confidence is distance to the nearest boundary relative to the stddev
		// untracked or masked points get -1 and are ignored
		double[] confidenceArr = new double[distArr.length];
		for (int i = 0; i < distArr.length; i++) {
			if (statusBytes[i] > 0 && (!bgPoint[i])) {
				// a good point for tracking
				double borderXDist = Math.min(Math.abs(curPtsArr[i].x), Math.abs(curPtsArr[i].x - erodeDilateBgFgMask.width()));
				double borderYDist = Math.min(Math.abs(curPtsArr[i].y), Math.abs(curPtsArr[i].y - erodeDilateBgFgMask.height()));
				double borderDist = Math.min(borderXDist, borderYDist);
				// Example: in a 640x480 mask a point at (10,200) has borderDist 10, so points near
				// the frame edge get low confidence.
				confidenceArr[i] = (borderDist / (stddev));
			} else {
				// ignore points that are not tracked or foreground
				confidenceArr[i] = -1;
			}
		}

		// ==================inliers calculation =================
		// inlier is a tracked background point within one stddev of the mean
		// distance, with at least the mean confidence and a distance of at most
		// 1.1 * median
		double confidenceMean = getMeanConfidence(confidenceArr);
		for (int i = 0; i < distArr.length; i++) {
			if (statusBytes[i] > 0 && (!bgPoint[i])) {
				// a good point for tracking
				// essentially find only points within 1 stddev
				if (((Math.abs(distArr[i] - mean)) <= stddev) && confidenceArr[i] >= (1 * confidenceMean) && distArr[i] <= (1.1 * median)) {
					inliers[i] = true;
				} else {
					// outliers
					inliers[i] = false;
				}

			}
		}

		return inliers;

	}

	/**
	 * Returns a new Mat the caller must release; the kernels are released here.
	 */
	private Mat getErodedDilatedMask(Mat bgfgMask) {

		// ==================== erode & dilate the mask =========
		Mat erodeDilateBgFgMask = cvt.createMat();

		// shrink the foreground
		Mat erodeMat = cvt.createMat(new Size(SIZE_ERODE, SIZE_ERODE), CvType.CV_8UC1, new Scalar(1));

		Imgproc.erode(bgfgMask, erodeDilateBgFgMask, erodeMat);

		// expand the foreground

		Mat dilateMat = cvt.createMat(new Size(SIZE_DILATE, SIZE_DILATE), CvType.CV_8UC1, new Scalar(1));
		Imgproc.dilate(erodeDilateBgFgMask, erodeDilateBgFgMask, dilateMat);

		cvt.release(erodeMat);
		cvt.release(dilateMat);

		return erodeDilateBgFgMask;
	}

	/**********************************************
	 * removes the points that are edge points, foreground points, etc and
	 * return
	 * 
	 * @param status
	 * @param err
	 * @param prevPts
	 * @param curPts
	 * @param bgfgMask
	 * @return the good previous points and the good current points
	 */
	private Mat[] getGoodMatchesMat(MatOfByte status, MatOfFloat err, MatOfPoint2f prevPts, MatOfPoint2f curPts, Mat bgfgMask) {

		ArrayList<Point> goodPrevPtsList = new ArrayList<>();
		ArrayList<Point> goodCurPtsList = new ArrayList<>();

		Point[] prevPtsArr = prevPts.toArray();
		Point[] curPtsArr = curPts.toArray();
		byte[] statusBytes = status.toArray();

		// The mask is released only after the loop below, which still reads it.
		Mat erodeDilateBgFgMask = getErodedDilatedMask(bgfgMask);
		float[] distArr = getDistanceArr(prevPtsArr, curPtsArr);
		boolean[] inliers = getDistanceInliers(erodeDilateBgFgMask, distArr, curPtsArr, statusBytes);

		for (int i = 0; i < statusBytes.length; i++) {

			if (statusBytes[i] > 0) {
				// a good point for tracking, but need to elliminate foreground
				// tracks

				Point point = curPtsArr[i];

				double maskVal = getBgfgMaskVal(erodeDilateBgFgMask, point);
				if (maskVal < MASKVAL_THRESH && inliers[i]) {
					goodPrevPtsList.add(prevPtsArr[i]);
					goodCurPtsList.add(curPtsArr[i]);
				}
			}
		}

		cvt.release(erodeDilateBgFgMask);

		// Both returned Mats belong to the caller; getTrans releases them in its finally block.
		Mat goodPrevPts = Converters.vector_Point2f_to_Mat(goodPrevPtsList);
		Mat goodCurPts = Converters.vector_Point2f_to_Mat(goodCurPtsList);

		return new Mat[] { goodPrevPts, goodCurPts };

	}

	/**
	 * Negative entries (the -1 marker) are skipped; an empty or all-negative array gives 0.
	 */
	private double getMeanConfidence(double[] confidenceArr) {
		if (confidenceArr == null) {
			return 0;
		}
		double mean = 0.0;
		int cc = 0;
		for (int i = 0; i < confidenceArr.length; i++) {
			if (confidenceArr[i] >= 0) {
				mean += confidenceArr[i];
				cc++;
			}
		}
		if (cc > 0) {
			return mean / cc;
		} else {
			return 0.0;
		}
	}

	/*********************************************
	 * main method that returns 2d trans between two frames
	 * 
	 * @param curGray
	 * @param prevGray
	 * @param bgfgMask
	 * @param curFrameIndex
	 * @return the transform, or a zero transform on failure
	 */
	public Trans2D getTrans(Mat curGray, Mat prevGray, Mat bgfgMask, int curFrameIndex) {

		MatOfPoint prevPts = new MatOfPoint();
		MatOfPoint2f curPts2f = new MatOfPoint2f();
		MatOfByte status = new MatOfByte();
		MatOfFloat err = new MatOfFloat();
		MatOfPoint2f prevPts2f = new MatOfPoint2f();

		// Two slots so the finally block can reference both entries even after an early return.
		// Failures during release there are swallowed.
		Mat[] goodMatches = new Mat[2];
		Mat t = cvt.createMat();
		try {
			try {
				matchPointsOpticalFlow(prevGray, curGray, prevPts, prevPts2f, curPts2f, status, err);
			} catch (Exception ex) {
				return new Trans2D(getContext(), 0, 0, 0);
			}

			// let's eliminate the points that are edge or foreground
			goodMatches = getGoodMatchesMat(status, err, prevPts2f, curPts2f, bgfgMask);

			// if no matches
			if ((goodMatches[0].total() == 0) && (curFrameIndex < 15)) {
				// fall back to estimating on the full images
				cvt.release(t);
				t = estimateRigidTransform(prevGray, curGray);

			} else if (goodMatches[0].total() < 5) {
				// Reached with 1 to 4 matches, or with 0 from frame 15 on. During the first 15
				// frames, zero matches instead fall back to the whole grayscale images.
				return new Trans2D(getContext(), 0, 0, 0);

			} else {

				cvt.release(t);
				t = estimateRigidTransform(goodMatches[0], goodMatches[1]);
			}

			if (t == null || t.total() == 0 || t.get(0, 0) == null) {
				return new Trans2D(getContext(), 0, 0, 0);
			}
			// t is 2x3 with translation in column 2; the angle comes from atan2(t10, t00).
			double x = t.get(0, 2)[0];
			double y = t.get(1, 2)[0];
			double a = Math.atan2(t.get(1, 0)[0], t.get(0, 0)[0]);
			// Scale is the length of the first row, signed by t00, e.g. row (0.6, -0.8) gives 1.0.
			double tscale = Math.signum(t.get(0, 0)[0]) * Math.sqrt(Math.pow(t.get(0, 0)[0], 2) + Math.pow(t.get(0, 1)[0], 2));
			// Trans2D holds only x, y and angle, so scale is folded into translation as (tscale -
			// 1) times half the frame size. Example: tscale 1.02 on a 640-wide frame adds 6.4 to
			// x.
			Trans2D t2dt = new Trans2D(getContext(), x + (tscale - 1) * curGray.width() / 2, y + (tscale - 1) * curGray.height() / 2, a);

			return t2dt;

		} catch (Exception ex) {
			return new Trans2D(getContext(), 0, 0, 0);
		} finally {
			try {
				cvt.release(prevPts);
				cvt.release(curPts2f);
				cvt.release(status);
				cvt.release(err);
				cvt.release(prevPts2f);
				cvt.release(goodMatches[0]);
				cvt.release(goodMatches[1]);
				cvt.release(t);
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * ORB keypoints are matched by Hamming distance, and matches more than 2 stddev from the mean
	 * distance are dropped. status is filled with 1 and err with 0 so the output has the same
	 * shape as the optical-flow path.
	 */
	private void matchPointsFeatures(Mat prevImg, Mat curImg, MatOfPoint prevPts, MatOfPoint2f prevPts2f, MatOfPoint2f curPts2f, MatOfByte status, MatOfFloat err) {
		FeatureDetector f = FeatureDetector.create(FeatureDetector.ORB);

		List<Mat> list = new ArrayList<>();
		list.add(prevImg);
		list.add(curImg);
		List<MatOfKeyPoint> keypoints = new ArrayList<>();
		f.detect(list, keypoints);

		List<Mat> descriptors = new ArrayList<>();
		DescriptorExtractor de = DescriptorExtractor.create(DescriptorExtractor.ORB);
		de.compute(list, keypoints, descriptors);

		MatOfDMatch matches = new MatOfDMatch();
		DescriptorMatcher dm = DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE_HAMMINGLUT);
		dm.match(descriptors.get(0), descriptors.get(1), matches);

		DMatch[] matchesArr = matches.toArray();
		KeyPoint[] pKpArr = keypoints.get(0).toArray();
		KeyPoint[] cKpArr = keypoints.get(1).toArray();

		List<Point> cPoints = new ArrayList<>();
		List<Point> pPoints = new ArrayList<>();

		System.out.println("=====ORB====");
		double[] dist = new double[matchesArr.length];
		for (int i = 0; i < matchesArr.length; i++) {
			dist[i] = matchesArr[i].distance;
		}
		Statistics st = new Statistics(dist);
		for (int i = 0; i < matchesArr.length; i++) {
			// outlier analysis ... skipping points outside the 2 stddev range

			if (Math.abs(matchesArr[i].distance - st.getMean()) <= (2 * st.getStdDev())) {
				int pi = matchesArr[i].queryIdx;
				int ci = matchesArr[i].trainIdx;
				pPoints.add(pKpArr[pi].pt);
				cPoints.add(cKpArr[ci].pt);
			} else {
				System.out.println("skipping " + matchesArr[i].distance + ", mean=" + st.getMean());
			}

		}

		prevPts2f.fromList(pPoints);
		curPts2f.fromList(cPoints);
		status.alloc(pPoints.size());
		status.setTo(new Scalar(1));
		err.alloc(pPoints.size());
		err.setTo(new Scalar(0));

		cvt.release(matches);
		cvt.release(descriptors);
		cvt.release(list);

	}

	/******************************************
	 * this uses the optical flow technmique to calc matched points
	 * 
	 * @param prevImg
	 * @param curImg
	 * @param prevPts
	 * @param prevPts2f
	 * @param curPts2f
	 * @param status
	 * @param err
	 */
	private void matchPointsOpticalFlow(Mat prevImg, Mat curImg, MatOfPoint prevPts, MatOfPoint2f prevPts2f, MatOfPoint2f curPts2f, MatOfByte status, MatOfFloat err) {

		// Up to 400 corners, each at least 0.01 of the strongest corner's quality and at least 30
		// px from its neighbours.
		int cornersCnt = 400;
		double maxCorners = cornersCnt;
		double qualityLevel = 0.01;
		double minDistance = 30;

		Imgproc.goodFeaturesToTrack(prevImg, prevPts, (int) maxCorners, qualityLevel, minDistance);

		// lucas kanade keypoint flow
		prevPts2f.fromArray(cvt.getPoint2f(prevPts).toArray());
		// Stops after 30 iterations or once the update falls below 0.001. The flow uses a 21x21
		// window over 5 pyramid levels; points under the 1e-3 eigenvalue threshold get status 0.
		TermCriteria termcrit = new TermCriteria(TermCriteria.COUNT + TermCriteria.EPS, 30, 0.001);

		// flags 8 (OPTFLOW_LK_GET_MIN_EIGENVALS) uses minimum eigen values as
		// the error measure
		Video.calcOpticalFlowPyrLK(prevImg, curImg, prevPts2f, curPts2f, status, err, new Size(21, 21), 5, termcrit, 8, 1e-3);

	}

	/**
	 * Draws each displacement as a line ending in a 15 px circle and overlays the transform text,
	 * drawing into curGray before writing it.
	 */
	private void paintDebugImage(Mat curGray, Trans2D t2dt, Mat prevPtsMat, Mat curPtsMat, int index) {
		Scalar color = new Scalar(255);

		for (int r = 0; r < prevPtsMat.rows() && r < curPtsMat.rows(); r++) {

			Point prevPt = new Point(prevPtsMat.get(r, 0));
			Point curPt = new Point(curPtsMat.get(r, 0));
			Imgproc.line(curGray, prevPt, curPt, color);

			Imgproc.circle(curGray, curPt, 15, color);
		}
		Imgproc.putText(curGray, t2dt.toString(), new Point(20, 20), Core.FONT_HERSHEY_PLAIN, 1, color);
		Imgcodecs.imwrite("E:/Data/temp/maskCopy" + new StringTools(getContext()).toString(index, 4) + ".jpg", curGray);
	}
}
