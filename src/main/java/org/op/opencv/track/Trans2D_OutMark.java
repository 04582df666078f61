/*
 * Estimates the frame-to-frame motion between two grayscale images as a translation (x, y) and
 * rotation angle a, and draws the tracked points into debug copies of the images. getTrans finds
 * corners in the previous frame, follows them into the current frame with pyramidal Lucas-Kanade
 * optical flow, keeps the points whose status is set, fits a rigid transform to them and splits it
 * into x, y and a. getGoodMatchesMat and getGoodMatchesPerQ filter and group the matched points;
 * the remaining members build, cap and derive instances.
 */
package org.op.opencv.track;

import java.util.ArrayList;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.misc.StringTools;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;
import org.opencv.video.Video;

@Deprecated
public class Trans2D_OutMark extends CvContextOwner {

	/**
	 * Number of image quadrants used to group matched points.
	 */
	private static final int Q = 4;

	/**
	 * Shared by all instances; getTrans increments it each time the optical flow call succeeds.
	 */
	static int count = 0;

	private final double x, y, a;

	public Trans2D_OutMark(IContext ctx, double x, double y, double a) {
		super(ctx);
		this.x=x;
		this.y=y;
		this.a=a;
	}

	/**
	 * creates a new {@link Trans2D_OutMark} by using the given x, y and a values but capping
	 * each of them by the values of maxValues.
	 *
	 * @param x
	 * @param y
	 * @param a
	 * @param maxValues
	 */
	public Trans2D_OutMark(IContext ctx, double x, double y, double a, Trans2D_OutMark maxValues) {
		super(ctx);
		if (maxValues != null) {
			// Each component is clamped separately, e.g. x=12 with a max x of 5 gives 5, and x=-12
			// gives -5.
			this.x=capValue(x, maxValues.getX());
			this.y=capValue(y, maxValues.getY());
			this.a=capValue(a, maxValues.getA());
		} else {
			this.x=x;
			this.y=y;
			this.a=a;
		}
	}

	/**
	 * creates a new {@link Trans2D_OutMark} by using the values of t but
	 * capping each of them by the values of maxValues.
	 *
	 * @param t
	 * @param maxValues
	 */
	public Trans2D_OutMark(IContext ctx, Trans2D_OutMark t, Trans2D_OutMark maxValues) {
		super(ctx);

		if (maxValues != null) {
			this.x=capValue(t.getX(), maxValues.getX());
			this.y=capValue(t.getY(), maxValues.getY());
			this.a=capValue(t.getA(), maxValues.getA());
		} else {
			this.x=t.getX();
			this.y=t.getY();
			this.a=t.getA();
		}
	}

	/**
	 * sets Value v to at most + or - maxV
	 *
	 * @param v
	 *            the value to be capped
	 * @param maxV
	 *            the value to be capped at
	 * @return if(v < -maxV): -maxV <br>
	 *         if(v > maxV): maxV <br>
	 *         v : otherwise
	 */
	private double capValue(double v, double maxV) {
		// Taking the absolute value lets a negative limit work too, so -3 and 3 give the same
		// range [-3, 3].
		maxV=Math.abs(maxV);
		if ((v > 0) && (v > maxV)) {
			return maxV;
		} else if ((v < 0) && (v < -maxV)) {
			return -maxV;
		} else {
			return v;
		}
	}

	public double getA() {
		return this.a;
	}

	/**
	 * returns Converter applied goodMatches
	 *
	 * @param status
	 * @param prevPts
	 * @param curPts
	 * @return Mat[] goodPrevPts, goodCurPts
	 */
	public Mat[] getGoodMatchesMat(MatOfByte status, MatOfPoint2f prevPts, MatOfPoint2f curPts) {
		ArrayList<Point> goodPrevPtsList = new ArrayList<Point>();
		ArrayList<Point> goodCurPtsList = new ArrayList<Point>();

		Point[] prevPtsArr = prevPts.toArray();
		Point[] curPtsArr = curPts.toArray();
		byte[] statusBytes = status.toArray();

		// The loop runs over the status entries and indexes both point arrays with the same i, so
		// both arrays need at least as many entries as status.
		for (int i = 0; i < statusBytes.length; i++) {
			if (statusBytes[i] > 0) {
				goodPrevPtsList.add(prevPtsArr[i]);
				goodCurPtsList.add(curPtsArr[i]);
			}
		}
		Mat goodPrevPts = Converters.vector_Point2f_to_Mat(goodPrevPtsList);
		Mat goodCurPts = Converters.vector_Point2f_to_Mat(goodCurPtsList);

		return new Mat[] { goodPrevPts, goodCurPts };
	}

	/**
	 *
	 * @param matchPrev
	 * @param matchCur
	 * @param imgsize
	 * @return Mat[quadrant][0=prev, 1=cur]
	 */
	private Mat[][] getGoodMatchesPerQ(Mat matchPrev, Mat matchCur, Size imgsize) {
		// returns all good matches for all 4 Quadrants
		Mat[][] gmperq = new Mat[4][2];
		int[] counters = new int[] { 0, 0, 0, 0 };

		for (int i = 0; i < Q; i++) {
			for (int j = 0; j < 2; j++) {
				// Each buffer gets as many rows as the whole input, so it can hold every point if
				// all of them fall into one quadrant.
				gmperq[i][j] = cvt.createMat(matchPrev.size(), matchPrev.type());
			}
		}

		for (int r = 0; r < matchPrev.rows(); r++) {
			double x = matchPrev.get(r, 0)[0];
			double y = matchPrev.get(r, 0)[1];

			// The quadrant comes from the previous point only: 0 is top-right, 1 bottom-right, 2
			// bottom-left and 3 top-left. For a 640x480 image, (100, 300) has x < 320 and y >=
			// 240, so it lands in quadrant 2.
			int q = 0;
			if (x < imgsize.width / 2.0) {
				if (y < imgsize.height / 2.0) {
					q = 3;
				} else {
					q = 2;
				}
			} else {
				if (y < imgsize.height / 2.0) {
					q = 0;
				} else {
					q = 1;
				}
			}

			// counters[q] is the next free row of quadrant q, so rows stay in input order and the
			// prev and cur buffers stay row-aligned.
			gmperq[q][0].put(counters[q], 0, matchPrev.get(r, 0));
			gmperq[q][1].put(counters[q], 0, matchCur.get(r, 0));
			counters[q]++;
		}

		for (int q = 0; q < 4; q++) {
			// keep only the filled rows
			Mat prevBuf = gmperq[q][0], curBuf = gmperq[q][1];
			// The buffers are cut down to the rows actually written; a quadrant with no points
			// gets zero rows.
			gmperq[q][0] = prevBuf.rowRange(0, counters[q]);
			gmperq[q][1] = curBuf.rowRange(0, counters[q]);
			release(prevBuf, curBuf);
		}

		return gmperq;
	}

	public Mat getMat() {
		// Builds the 2x3 affine matrix [cos -sin x; sin cos y]; with a=0 this is the identity plus
		// the translation (x, y).
		double cosA = Math.cos(this.a);
		double sinA = Math.sin(this.a);
		Mat t = cvt.createMat(2, 3, CvType.CV_64F);
		t.put(0, 0, cosA);
		t.put(0, 1, -sinA);
		t.put(1, 0, sinA);
		t.put(1, 1, cosA);
		t.put(0, 2, this.x);
		t.put(1, 2, this.y);
		return t;
	}

	public Trans2D_OutMark getTrans(Mat curGray, Mat prevGray, Mat outMarkedCur, Mat outMarkedPrev) {
		MatOfPoint prevPts=new MatOfPoint();
		MatOfPoint2f curPts2f=new MatOfPoint2f();
		MatOfByte status=new MatOfByte();
		MatOfFloat err=new MatOfFloat();
		Mat curDrawn=curGray;
		Mat prevDrawn=prevGray;
		// The output images start as plain copies of the gray frames; only outMarkedCur is drawn
		// on afterwards.
		curDrawn.copyTo(outMarkedCur);
		prevDrawn.copyTo(outMarkedPrev);

		// Finds up to 200 corners with quality level 0.01 and at least 30 pixels between them.
		Imgproc.goodFeaturesToTrack(prevGray, prevPts, 200, 0.01, 30.0);

		MatOfPoint2f prevPts2f=cvt.getPoint2f(prevPts);

		TermCriteria termcrit=new TermCriteria(TermCriteria.COUNT | TermCriteria.EPS, 20, 0.03);

		try {
			// Uses a 30x30 search window and 5 pyramid levels, stopping after 20 iterations or
			// when the change falls below 0.03. An exception here yields a zero transform.
			Video.calcOpticalFlowPyrLK(prevGray, curGray, prevPts2f, curPts2f, status, err, new Size(30, 30), 5, termcrit, 0, 0.001);
		} catch (Exception ex) {
			release(prevPts, prevPts2f, curPts2f, status, err);
			return new Trans2D_OutMark(getContext(), 0.0, 0.0, 0.0);
		}

		count++;

		Mat[] goodMatches=getGoodMatchesMat(status, prevPts2f, curPts2f);
		// With fullAffine false, the fit allows only rotation, uniform scale and translation.
		Mat t=Video.estimateRigidTransform(goodMatches[0], goodMatches[1], false);

		// No element at (0, 0) means the fit returned an empty matrix, so the method falls back to
		// a zero transform.
		if (t.get(0, 0) == null) {
			release(prevPts, prevPts2f, curPts2f, status, err, goodMatches[0], goodMatches[1], t);
			return new Trans2D_OutMark(getContext(), 0.0, 0.0, 0.0);
		}

		Mat[][] goodMatchesPerQuadrant=getGoodMatchesPerQ(goodMatches[0], goodMatches[1], curGray.size());

		for (int q=0; q < Q; q++) {
			for (int r=0; (r < goodMatchesPerQuadrant[q][0].rows()) && (r < goodMatchesPerQuadrant[q][1].rows()); r++) {
				Point prevPt=new Point(goodMatchesPerQuadrant[q][0].get(r, 0)[0], goodMatchesPerQuadrant[q][0].get(r, 0)[1]);
				Point curPt=new Point(goodMatchesPerQuadrant[q][1].get(r, 0)[0], goodMatchesPerQuadrant[q][1].get(r, 0)[1]);
				// Circle radius grows with the quadrant index (4, 8, 12, 16 px). Current points
				// are drawn in gray 60 and previous points in gray 160, joined by a line.
				Imgproc.circle(outMarkedCur, curPt, (q + 1) * 4, new Scalar(60));
				Imgproc.circle(outMarkedCur, prevPt, (q + 1) * 4, new Scalar(160));

				Imgproc.line(outMarkedCur, prevPt, curPt, new Scalar(160));
			}
			release(goodMatchesPerQuadrant[q]);
		}

		try {
			double x=t.get(0, 2)[0];
			double y=t.get(1, 2)[0];
			// The angle comes from the first column, and the scale is the length of the first row,
			// carrying the sign of m00.
			double a=Math.atan2(t.get(1, 0)[0], t.get(0, 0)[0]);
			double tscale=Math.signum(t.get(0, 0)[0])
					* Math.sqrt(Math.pow(t.get(0, 0)[0], 2) + Math.pow(t.get(0, 1)[0], 2));

			Trans2D_OutMark t2dt=new Trans2D_OutMark(getContext(), x, y, a);

			Imgproc.putText(outMarkedCur,
					"full: " + t2dt.toString() + ", scale=" + new StringTools(getContext()).toString(tscale, 2) + ", sw="
							+ new StringTools(getContext()).toString(tscale * curGray.width(), 2) + ", sh="
							+ new StringTools(getContext()).toString(tscale * curGray.height(), 2),
					new Point(20, 20), 0, .35, new Scalar(0));
			// Shifts the translation by the offset that the scale adds to the image half-size,
			// then rounds it. For example, scale 1.1 on a 640-wide image adds 0.1*320 = 32 to x.
			// This adjusted value is what the method returns.
			t2dt=new Trans2D_OutMark(getContext(), Math.round((x + (tscale - 1) * curGray.width() / 2.0)),
					Math.round((y + (tscale - 1) * curGray.height() / 2.0)), a);
			Imgproc.putText(outMarkedCur,
					"full2: " + t2dt.toString() + ", scale=" + new StringTools(getContext()).toString(tscale, 2) + ", sw="
							+ new StringTools(getContext()).toString(tscale * curGray.width(), 2) + ", sh="
							+ new StringTools(getContext()).toString(tscale * curGray.height(), 2),
					new Point(20, 40), 0, .35, new Scalar(0));
			return t2dt;
		} catch (Exception ex) {
			return new Trans2D_OutMark(getContext(), 0.0, 0.0, 0.0);
		} finally {
			// Runs on both the normal and the exception return, so the intermediate matrices are
			// released on every path past the rigid fit.
			release(prevPts, prevPts2f, curPts2f, status, err, goodMatches[0], goodMatches[1], t);
		}
	}

	private void release(Mat... mats) {
		for (Mat m : mats) {
			cvt.release(m);
		}
	}

	public double getX() {
		return this.x;
	}

	public double getY() {
		return this.y;
	}

	public Trans2D_OutMark inv() {
		// Negates each component independently.
		return new Trans2D_OutMark(getContext(), -this.getX(), -this.getY(), -this.getA());
	}

	public Trans2D_OutMark rot() {
		return new Trans2D_OutMark(getContext(), 0, 0, this.getA());
	}

	@Override
	public String toString() {
		return "Transformation2D: X=" + new StringTools(getContext()).toString(x, 3) + ", Y=" + new StringTools(getContext()).toString(y, 3) + ", A="
				+ new StringTools(getContext()).toString(a, 3);
	}

	public Trans2D_OutMark trans() {
		return new Trans2D_OutMark(getContext(), this.getX(), this.getY(), 0.0);
	}

}
