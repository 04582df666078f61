package org.op.opencv.effects;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Builds luminance masks for shadows and highlights.
 * The highlight mask is built like the shadow mask on the inverted gray image.
 */
public class CvImageSegmentation extends CvContextOwner {

	public CvImageSegmentation(IContext ctx) {
		super(ctx);
	}

	/**
	 * Turns the gray image in place into a mask:
	 * (thresh * thresh - gray * gray) / (thresh * thresh), negative values set to 0.
	 * @param gray32FC1 A gray image with range 0 to 255.
	 */
	private void calcMask(Mat gray32FC1, int thresh) {
		// thresh must not be 0, because the result is divided by thresh * thresh.
		int upperThresh2 = thresh * thresh;

		// Create a matrix with the values of the upperThresh2 (thresh * thresh).
		Mat square = cvt.createMat(gray32FC1.size(), CvType.CV_32FC1);
		Scalar scal = new Scalar(upperThresh2, upperThresh2, upperThresh2);
		square.setTo(scal);

		// grayImg = grayImg * grayImg
		Core.multiply(gray32FC1, gray32FC1, gray32FC1);

		// grayImg = square - grayImg
		Core.subtract(square, gray32FC1, gray32FC1);

		// grayImg = grayImg / upperThresh2
		// Scalar of upperThresh2 which is also the max value of the matrix.
		Core.divide(gray32FC1, scal, gray32FC1);

		// Gray values at or above thresh give 0 or less and become 0; the rest stay in (0, 1].
		// Example: thresh 120 and gray 60 give (14400 - 3600) / 14400 = 0.75.
		Imgproc.threshold(gray32FC1, gray32FC1, 0.0, 1.0, Imgproc.THRESH_TOZERO);
		cvt.release(square);
	}

	public Mat getHighlightsMask(Mat grayImg, int lowerThresh) {
		Mat gray = cvt.createMat();

		grayImg.convertTo(gray, CvType.CV_32FC1);
		// Inverts to 255 - gray. Example: lowerThresh 180 and gray 230 give 25 against a threshold
		// of 75, a mask of about 0.89.
		Core.absdiff(gray, new Scalar(255), gray);
		calcMask(gray, Math.abs(255 - lowerThresh));

		return gray;
	}

	/**
	 * @param upperThresh [0 - 255]
	 */
	public Mat getShadowsMask(Mat grayImg, int upperThresh) {
		// Returns a new 32FC1 mask, which the caller releases.
		Mat gray = cvt.createMat();

		grayImg.convertTo(gray, CvType.CV_32FC1);
		calcMask(gray, upperThresh);

		return gray;
	}

}
