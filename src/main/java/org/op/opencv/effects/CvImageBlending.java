/*
 * Blend modes (colour burn, hard light, hue, multiply, normal, overlay, screen, soft light)
 * combine a second image or a solid colour into a BGR image in place. colorBurn, multiply,
 * overlay, screen and softLight share one pattern: img2 is cloned if it is the same Mat as img1,
 * img1 becomes float scaled to 0..1, img2 goes through ensure32FC3, and the formula is built in
 * temporaries. cvit.addWeighted then mixes the result into img1 using alpha and the optional mask,
 * and img1 is scaled back to 8-bit. Each Color overload builds a solid Mat of the image's size,
 * delegates to the Mat version, then releases it.
 */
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
import org.opencv.imgproc.Imgproc;

public class CvImageBlending extends CvContextOwner {

	CvImageTools cvit = new CvImageTools(getContext());

	public CvImageBlending(IContext ctx) {
		super(ctx);
	}

	// ****************** ColorBurn ******************

	/**
	 * 
	 * @deprecated
	 * 
	 * @param img
	 * @param c
	 * @param alpha
	 * @param mask32fc1
	 */
	@Deprecated
	public void colorBurn(Mat img, Color c, double alpha, Mat mask32fc1) {
		Mat color = cvit.createColorMat(img.size(), c);
		colorBurn(img, color, alpha, mask32fc1);
		cvt.release(color);
	}


	/**
	 * 
	 * @deprecated
	 * @param img1
	 * @param img2
	 * @param alpha
	 * @param mask32fc1
	 */
	@Deprecated
	public void colorBurn(Mat img1, Mat img2, double alpha, Mat mask32fc1) {
		// Converting img1 in place would also change img2 when both are the same object, so a
		// clone keeps the unmodified blend source.
		boolean same = false;
		if (img1 == img2) {
			img2 = cvt.clone(img1);
			same = true;
		}
		img1.convertTo(img1, CvType.CV_32FC3);
		Core.divide(img1, new Scalar(255, 255, 255), img1);
		cvit.ensure32FC3(img2);
		Mat ones = cvit.createOnesMat(img1.size());
		Mat mat = cvt.createMat(img1.size(), CvType.CV_32FC3);
		// Computes 1 - (1 - img2)/img1 with both in 0..1; img1 0.5 and img2 0.8 give 1 - 0.2/0.5 =
		// 0.6.
		Core.subtract(ones, img2, mat);
		Core.divide(mat, img1, mat);
		Core.subtract(ones, mat, mat);
		// Mixing happens while img1 is still float; the later 8-bit conversion clips results
		// outside 0..255.
		cvit.addWeighted(img1, mat, alpha, mask32fc1);
		Core.multiply(img1, new Scalar(255, 255, 255), img1);
		img1.convertTo(img1, CvType.CV_8UC3);
		cvt.release(mat);
		cvt.release(ones);
		if (same) {
			cvt.release(img2);
		}
	}

	// ****************** HardLight *****************

	@Deprecated
	public void hardLight(Mat img1, Mat img2, double alpha, Mat mask32fc1) {
		// Hard light is overlay with the roles swapped. It is made at full strength in a copy of
		// img2, then blended into img1, which overlay has left as float.
		Mat light = cvt.clone(img2);
		overlay(light, img1, 1, null);
		cvit.ensure8UC3(img1);
		cvit.addWeighted(img1, light, alpha, mask32fc1);
		cvt.release(light);
	}

	// ****************** Hue ******************

	/**
	 * 
	 * @param img
	 * @param c
	 * @param alpha
	 * @param mask32fc1
	 */
	public void hue(Mat img, Color c, double alpha, Mat mask32fc1) {

		// Only the hue of c is used; its saturation and value are ignored.
		Scalar scalRgb = cvit.getScalarBgr(c);
		Scalar scalHsv = cvit.getScalarHsv(scalRgb);

		Mat hueMat = cvt.createMat(img.size(), img.type());

		Mat hsvImg = cvt.convertColorMode(img, Imgproc.COLOR_BGR2HSV);
		List<Mat> hsvChannels = new ArrayList<Mat>();
		Core.split(hsvImg, hsvChannels);

		// Each pixel takes the colour's hue but keeps its own saturation and value, so grey pixels
		// with S of 0 stay grey after conversion back.
		hsvChannels.get(0).setTo(new Scalar(scalHsv.val[0]));

		Core.merge(hsvChannels, hsvImg);

		cvt.release(hueMat);
		hueMat = cvt.convertColorMode(hsvImg, Imgproc.COLOR_HSV2BGR);

		cvit.addWeighted(img, hueMat, alpha, mask32fc1);

		cvt.release(hueMat);
		cvt.release(hsvImg);
		cvt.release(hsvChannels);
	}

	// ****************** Multiply ******************

	@Deprecated
	public void multiply(Mat img, Color c, double alpha, Mat mask32fc1) {
		Mat color = cvit.createColorMat(img.size(), c);
		multiply(img, color, alpha, mask32fc1);
		cvt.release(color);
	}


	@Deprecated
	public void multiply(Mat img1, Mat img2, double alpha, Mat mask32fc1) {
		boolean same = false;
		if (img1 == img2) {
			img2 = cvt.clone(img1);
			same = true;
		}
		img1.convertTo(img1, CvType.CV_32FC3);
		Core.divide(img1, new Scalar(255, 255, 255), img1);
		cvit.ensure32FC3(img2);
		Mat mulMat = cvt.createMat(img1.size(), CvType.CV_32FC3);
		// Products of two 0..1 values never exceed either factor, so multiply only darkens; 0.5
		// times 0.6 gives 0.3.
		Core.multiply(img1, img2, mulMat);
		cvit.addWeighted(img1, mulMat, alpha, mask32fc1);
		cvt.release(mulMat);
		Core.multiply(img1, new Scalar(255, 255, 255), img1);
		img1.convertTo(img1, CvType.CV_8UC3);
		if (same) {
			cvt.release(img2);
		}
	}

	// ****************** Normal ******************

	@Deprecated
	public void normal(Mat img, Color c, double alpha, Mat mask32fc1) {
		Mat color = cvit.createColorMat(img.size(), c);
		normal(img, color, alpha, mask32fc1);
		cvt.release(color);
	}


	@Deprecated
	public void normal(Mat img1, Mat img2, double alpha, Mat mask32fc1) {
		// No type conversion is done, so img1 keeps whatever type it had.
		cvit.addWeighted(img1, img2, alpha, mask32fc1);
	}

	// ****************** Overlay ******************

	@Deprecated
	public void overlay(Mat img1, Color c, double alpha, Mat mask32fc1) {
		Mat colorMat = cvit.createColorMat(img1.size(), c);
		overlay(img1, colorMat, alpha, mask32fc1);
		cvt.release(colorMat);
	}


	/**
	 * 
	 * @deprecated
	 * @param img1
	 * @param img2
	 * @param alpha
	 * @param mask32fc1
	 */
	@Deprecated
	public void overlay(Mat img1, Mat img2, double alpha, Mat mask32fc1) {
		boolean same = false;
		if (img1 == img2) {
			img2 = cvt.clone(img1);
			same = true;
		}
		// The grey copy picks the formula per pixel: greys up to 127 use the dark-base branch,
		// greys above 127 use the light-base branch.
		Mat img1Gray = cvt.convertColorMode(img1, Imgproc.COLOR_BGR2GRAY);
		img1Gray.convertTo(img1Gray, CvType.CV_8UC1);

		Mat mask1 = cvt.createMat(img1.size(), CvType.CV_32FC1);
		// TOZERO_INV keeps greys of 127 or less and zeroes the rest; dividing the mask by itself
		// turns kept values into 1 and leaves zeros at 0, so a grey of exactly 0 lands in neither
		// mask and gives f of 0.
		Imgproc.threshold(img1Gray, mask1, 127, 1, Imgproc.THRESH_TOZERO_INV);
		Core.divide(mask1, mask1, mask1);
		cvit.tripleChannel(mask1);
		mask1.convertTo(mask1, CvType.CV_32FC3);

		Mat mask2 = cvt.createMat(img1.size(), CvType.CV_32FC1);
		Imgproc.threshold(img1Gray, mask2, 127, 1, Imgproc.THRESH_TOZERO);
		Core.divide(mask2, mask2, mask2);
		cvit.tripleChannel(mask2);
		mask2.convertTo(mask2, CvType.CV_32FC3);

		img1.convertTo(img1, CvType.CV_32FC3);
		Core.divide(img1, new Scalar(255, 255, 255), img1);
		cvit.ensure32FC3(img2);
		Mat ones = cvit.createOnesMat(img1.size());

		Mat f1 = cvt.createMat(img1.size(), CvType.CV_32FC3);
		// Dark-base branch 2·img1·img2: img1 0.25 and img2 0.5 give 0.25.
		Core.multiply(img2, img1, f1);
		Core.multiply(f1, new Scalar(2, 2, 2), f1);

		Mat f2diff1 = cvt.createMat(img1.size(), CvType.CV_32FC3);
		Core.subtract(ones, img1, f2diff1);
		Mat f2diff2 = cvt.createMat(img1.size(), CvType.CV_32FC3);
		Core.subtract(ones, img2, f2diff2);
		Mat f2 = cvt.createMat(img1.size(), CvType.CV_32FC3);
		Core.multiply(f2diff1, f2diff2, f2);
		Core.multiply(f2, new Scalar(2, 2, 2), f2);
		// Light-base branch 1 - 2(1-img1)(1-img2): img1 0.75 and img2 0.5 give 0.75.
		Core.subtract(ones, f2, f2);

		Mat f = cvt.createMat(img1.size(), CvType.CV_32FC3);
		// Zeroing each branch outside its mask lets the sum pick exactly one formula per masked
		// pixel.
		Core.multiply(f1, mask1, f1);
		Core.multiply(f2, mask2, f2);

		Core.add(f1, f2, f);
		cvit.addWeighted(img1, f, alpha, mask32fc1);

		cvt.release(img1Gray);
		cvt.release(f1);
		cvt.release(f2diff1);
		cvt.release(f2diff2);
		cvt.release(f2);
		cvt.release(mask1);
		cvt.release(mask2);
		cvt.release(f);
		cvt.release(ones);

		Core.multiply(img1, new Scalar(255, 255, 255), img1);
		img1.convertTo(img1, CvType.CV_8UC3);
		if (same) {
			cvt.release(img2);
		}
	}

	// ****************** Screen ******************

	@Deprecated
	public void screen(Mat img, Color c, double alpha, Mat mask32fc1) {
		Mat color = cvit.createColorMat(img.size(), c);
		screen(img, color, alpha, mask32fc1);
		cvt.release(color);
	}


	/**
	 * 
	 * @deprecated
	 * @param img1
	 * @param img2
	 * @param alpha
	 * @param mask32fc1
	 */
	@Deprecated
	public void screen(Mat img1, Mat img2, double alpha, Mat mask32fc1) {
		boolean same = false;
		if (img1 == img2) {
			img2 = cvt.clone(img1);
			same = true;
		}
		img1.convertTo(img1, CvType.CV_32FC3);
		Core.divide(img1, new Scalar(255, 255, 255), img1);
		cvit.ensure32FC3(img2);
		Mat ones = cvit.createOnesMat(img1.size());

		Mat diff1 = cvt.createMat(img1.size(), CvType.CV_32FC3);
		Core.subtract(ones, img1, diff1);

		Mat diff2 = cvt.createMat(img1.size(), CvType.CV_32FC3);
		Core.subtract(ones, img2, diff2);

		// Screen is 1 - (1-img1)(1-img2), which only lightens; 0.5 with 0.5 gives 0.75.
		Core.multiply(diff1, diff2, diff1);
		Core.subtract(ones, diff1, diff1);
		cvit.addWeighted(img1, diff1, alpha, mask32fc1);
		Core.multiply(img1, new Scalar(255, 255, 255), img1);
		img1.convertTo(img1, CvType.CV_8UC3);
		cvt.release(diff1);
		cvt.release(diff2);
		cvt.release(ones);
		if (same) {
			cvt.release(img2);
		}
	}

	// ****************** SoftLight ******************

	@Deprecated
	public void softLight(Mat img, Color c, double alpha, Mat mask32fc1) {
		Mat color = cvit.createColorMat(img.size(), c);
		softLight(img, color, alpha, mask32fc1);
		cvt.release(color);
	}


	/**
	 * @deprecated
	 * @param img1
	 * @param img2
	 * @param alpha
	 * @param mask32fc1
	 */
	@Deprecated
	public void softLight(Mat img1, Mat img2, double alpha, Mat mask32fc1) {
		boolean same = false;
		if (img1 == img2) {
			img2 = cvt.clone(img1);
			same = true;
		}
		img1.convertTo(img1, CvType.CV_32FC3);
		Core.divide(img1, new Scalar(255, 255, 255), img1);
		cvit.ensure32FC3(img2);
		Mat ones = cvit.createOnesMat(img1.size());

		// Builds (1 - 2·img2)·img1² + 2·img1·img2; img1 0.5 and img2 0.75 give -0.125 + 0.75 =
		// 0.625.
		Mat m1 = cvt.createMat(img1.size(), CvType.CV_32FC3);
		Core.multiply(img2, new Scalar(2, 2, 2), m1);
		Core.subtract(ones, m1, m1);

		Mat m2 = cvt.createMat(img1.size(), CvType.CV_32FC3);
		Core.multiply(img1, img1, m2);

		Mat m3 = cvt.createMat(img1.size(), CvType.CV_32FC3);
		Core.multiply(img1, img2, m3);
		Core.multiply(m3, new Scalar(2, 2, 2), m3);
		// The clone saves 2·img1·img2 before m3 is reused to hold m1·m2.
		Mat mult = cvt.clone(m3);
		Core.multiply(m1, m2, m3);
		Core.add(mult, m3, mult);

		cvit.addWeighted(img1, mult, alpha, mask32fc1);
		cvt.release(mult);
		Core.multiply(img1, new Scalar(255, 255, 255), img1);
		img1.convertTo(img1, CvType.CV_8UC3);
		cvt.release(m1);
		cvt.release(m2);
		cvt.release(m3);
		cvt.release(ones);

		if (same) {
			cvt.release(img2);
		}
	}
}
