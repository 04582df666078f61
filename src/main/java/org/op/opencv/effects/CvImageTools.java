package org.op.opencv.effects;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CvImageTools extends CvContextOwner {

	/**
	 * Scales every element of scal in place.
	 */
	public static void multiplyScalar(Scalar scal, double s) {
		for (int i = 0; i < scal.val.length; i++)
			scal.val[i] = scal.val[i] * s;
	}

	public CvImageTools(IContext ctx) {
		super(ctx);
	}

	/**
	 * Same operation but works with different types<br>
	 * and supports a mask:<br>
	 * img2Alpha*img2+(1-img2Alpha)*img1.
	 * 
	 * mask32fc1: If null, the full image2 will be used with the img2Alpha factor.
	 * Else the img2Alpha factor and that mask32fc1 will be multiplied
	 * and then applied to img1 and img2. The mask is released afterwards.
	 */
	public void addWeighted(Mat img1, Mat img2, double img2Alpha, Mat mask32fc1) {
		if (null == mask32fc1) {
			boolean cvt1 = false, cvt2 = false;
			// Both images go to 32FC3 in [0, 1] only when their types differ. Each is converted
			// back afterwards if it was converted here.
			if (img1.type() != img2.type()) {
				cvt1 = ensure32FC3(img1);
				cvt2 = ensure32FC3(img2);
			}
			Core.addWeighted(img1, 1 - img2Alpha, img2, img2Alpha, 0, img1);
			if (cvt1)
				ensure8UC3(img1);
			if (cvt2)
				ensure8UC3(img2);
		} else {
			// The mask is overwritten in place and released at the end, so callers must not use it
			// after this call.
			Core.multiply(mask32fc1, new Scalar(img2Alpha), mask32fc1);
			tripleChannel(mask32fc1);
			mask32fc1.convertTo(mask32fc1, CvType.CV_32FC3);

			boolean cvt1 = ensure32FC3(img1), cvt2 = ensure32FC3(img2);
			// The clone only supplies a Mat of matching size and type; multiply overwrites its
			// content.
			Mat img2Masked = cvt.clone(img2);
			Core.multiply(img2, mask32fc1, img2Masked);

			Mat ones = createOnesMat(img1.size());
			// Example: alpha 0.5 and mask 0.8 give a weight of 0.4, so img1 becomes 0.6 * img1 +
			// 0.4 * img2.
			Core.subtract(ones, mask32fc1, mask32fc1);
			Core.multiply(img1, mask32fc1, img1); // img1 = img1 * (1 - mask * img2Alpha)
			Core.add(img1, img2Masked, img1);

			cvt.release(mask32fc1);
			cvt.release(img2Masked);
			cvt.release(ones);
			if (cvt1)
				ensure8UC3(img1);
			if (cvt2)
				ensure8UC3(img2);
		}
	}

	public Mat createColorMat(Size s, Color c) {
		Mat color = cvt.createMat(s, CvType.CV_32FC3);

		// Channels are in B, G, R order and scaled to [0, 1]; a component of 255 becomes 1.0.
		Scalar scalBgr = getScalarBgr(c);
		for (int i = 0; i < 3; i++)
			scalBgr.val[i] /= 255;
		color.setTo(scalBgr);

		return color;
	}

	public Mat createOnesMat(Size s) {
		Mat ones = cvt.createMat(s, CvType.CV_32FC3);
		ones.setTo(new Scalar(1, 1, 1));
		return ones;
	}

	/** @return true if img was converted */
	public boolean ensure32FC3(Mat img) {
		if (img.type() == CvType.CV_8UC3) {
			// Scales to [0, 1] so the float blending works on unit values.
			img.convertTo(img, CvType.CV_32FC3);
			Core.divide(img, new Scalar(255, 255, 255), img);
			return true;
		}
		return false;
	}

	/** @return true if img was converted */
	public boolean ensure8UC3(Mat img) {
		if (img.type() == CvType.CV_32FC3) {
			Core.multiply(img, new Scalar(255, 255, 255), img);
			// convertTo saturates values outside 0..255 when going back to 8 bit.
			img.convertTo(img, CvType.CV_8UC3);
			return true;
		}
		return false;
	}

	public Scalar getScalarBgr(Color c) {
		return new Scalar(c.getBlue(), c.getGreen(), c.getRed());
	}

	public Scalar getScalarHsv(Scalar scalBgr) {
		Mat m = cvt.createMat(1, 1, CvType.CV_8UC3);

		m.setTo(scalBgr);
		// OpenCV's 8-bit HSV gives hue in 0..179 and S and V in 0..255.
		m = cvt.convertColorMode(m, Imgproc.COLOR_BGR2HSV);
		double[] hsv = m.get(0, 0);
		Scalar hsvScal = new Scalar(hsv);

		cvt.release(m);
		return hsvScal;
	}

	/**
	 * Makes 3 channels out of 1, which is the same in all three.<br>
	 * The input is modified in place.
	 */
	public void tripleChannel(Mat m1Chan) {
		List<Mat> m3Chan = new ArrayList<>();
		m3Chan.add(m1Chan);
		m3Chan.add(m1Chan);
		m3Chan.add(m1Chan);
		// The single channel of m1Chan is replaced by three identical copies.
		Core.merge(m3Chan, m1Chan);
	}

}
