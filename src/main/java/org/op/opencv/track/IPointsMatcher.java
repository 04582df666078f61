package org.op.opencv.track;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;

/**
 * Finds points in the previous frame and where they moved to in the current frame.
 */
public interface IPointsMatcher {
	/**
	 * Fills prevPts2f with points of prevImg and curPts2f, pair by pair, with their positions in
	 * curImg; status holds 1 per pair that was found, err the error per pair. prevPts may receive
	 * the detected corners.
	 */
	void matchPoints(Mat prevImg, Mat curImg, MatOfPoint prevPts, MatOfPoint2f prevPts2f, MatOfPoint2f curPts2f, MatOfByte status, MatOfFloat err);
}
