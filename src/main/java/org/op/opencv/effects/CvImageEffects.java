/*
 * Named photo filters, each editing a BGR Mat in place through a fixed chain of imgAdj adjustments
 * and imgBlend blends, so every step works on the previous step's output. steel and velvet tint
 * shadows and highlights separately through float masks that imgSeg builds from a gray copy.
 * Filters that rework single planes split the image, merge the edited planes into a scratch Mat,
 * finish there and copy it back to img. Each filter releases the scratch Mats it creates.
 */
package org.op.opencv.effects;

import java.awt.Color;
import java.util.List;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Instagram-like filters.
 */
public class CvImageEffects extends CvContextOwner {

	/**
	 * Field initializers run right after super(ctx) returns, so getContext() is called only once
	 * the superclass constructor is done, and all three helpers get that context.
	 */
	CvImageAdjustments imgAdj = new CvImageAdjustments(getContext());
	CvImageBlending imgBlend = new CvImageBlending(getContext());
	CvImageSegmentation imgSeg = new CvImageSegmentation(getContext());

	public CvImageEffects(IContext ctx) {
		super(ctx);
	}

	/** Contrasty black and white. */
	public void bw2(Mat img) {
		imgAdj.channelMixBw(img, 0.8, 0.8, -0.6);
		imgAdj.vignette(img, 0.2);
	}

	public void desert(Mat img) {
		imgAdj.vignette(img, .4);
		imgBlend.colorBurn(img, Color.decode("#ff7c00"), 0.12, null);
	}

	public void fairy(Mat img) {
		imgBlend.screen(img, img, 0.65, null);
		imgBlend.softLight(img, Color.decode("#78fdff"), 0.4, null);
	}

	public void fog(Mat img) {
		imgAdj.brightnessContrast(img, 0, 1.2);
		imgBlend.hue(img, Color.decode("#3886a7"), 0.4, null);
		imgAdj.outLevels(img, 25, 220);
		imgAdj.saturation(img, -10);
		imgAdj.vignette(img, 0.3);
		imgBlend.normal(img, Color.decode("#b4cad4"), 0.3, null);
		imgAdj.brightnessContrast(img, 0, 1.05);
	}

	/** Use only a small radius */
	protected Mat gaussianBlur(Mat m) {
		int nRad = getGaussianRadius(m);
		// The caller owns the returned Mat; m itself is not changed.
		Mat mout = cvt.createMat(m.size(), m.type());
		Imgproc.GaussianBlur(m, mout, new Size(nRad, nRad), 1.0, 0.0, Core.BORDER_REPLICATE);
		return mout;
	}

	private int getGaussianRadius(Mat m) {
		int size = Math.max(m.height(), m.width());
		size = size / 125;
		// Rounds to an odd kernel size, as GaussianBlur requires: a 1000 px longest side gives
		// 1000/125 = 8, then 1 + 2*4 = 9; anything under 250 px gives 1.
		size = 1 + 2 * (size / 2);
		return size;
	}

	public void glow(Mat img) {
		imgBlend.softLight(img, img, 0.8, null);
	}

	/**
	 * Contrasty infrared.
	 */
	public void infrared(Mat img) {
		imgAdj.channelMixBw(img, 0.3, 1.2, -0.5);
	}

	public void insta1977(Mat img) {
		Mat tmp = cvt.createMat(img.size(), img.type());

		// In OpenCV's BGR order index 2 is the red plane and 0 the blue one; each gets its own
		// output levels, and merge copies the planes into tmp, so they can be released right
		// after.
		List<Mat> rgbChannels = cvt.getChannels(img);
		imgAdj.outLevels(rgbChannels.get(2), 90, 255);
		imgAdj.outLevels(rgbChannels.get(0), 45, 255);
		Core.merge(rgbChannels, tmp);

		cvt.release(rgbChannels);
		imgAdj.exposure(tmp, -0.25);
		imgBlend.hue(tmp, Color.decode("#FF0000"), 0.4, null);
		imgAdj.brightnessContrast(tmp, 15, 1.1);
		imgAdj.colorBalance(tmp, 10, 0, -10);
		// All later steps worked on tmp, so the result reaches the caller only through this copy
		// back into img.
		tmp.copyTo(img);
		cvt.release(tmp);
	}

	public void instaAmaro(Mat img) {
		imgAdj.brightnessContrast(img, 20, 1.1);
		imgBlend.multiply(img, Color.decode("#f4eabd"), 0.7, null);
		imgAdj.outLevels(img, 90, 255);
		imgAdj.colorBalance(img, 2, 3, -1);
		imgAdj.vignette(img, 0.5);
	}

	public void instaBrennan(Mat img) {
		imgAdj.brightnessContrast(img, 5, 1.25);
		imgAdj.levels(img, 7f, 110f, 250f);
		imgBlend.multiply(img, Color.decode("#eddd9e"), 0.5, null);
		imgAdj.levels(img, 10f, 150f, 255f);
		imgAdj.vignette(img, 0.5);
		imgAdj.saturation(img, -8);
	}

	public void instaHudson(Mat img) {
		Mat tmp = cvt.createMat(img.size(), img.type());

		List<Mat> rgbChannels = cvt.getChannels(img);
		imgAdj.outLevels(rgbChannels.get(0), 60, 255);
		imgAdj.levels(rgbChannels.get(0), 10f, 128f, 255f);
		Core.merge(rgbChannels, tmp);
		cvt.release(rgbChannels);

		imgBlend.hue(tmp, Color.decode("#0000BB"), 0.1, null);
		imgAdj.brightnessContrast(tmp, 0, 1.1);
		imgAdj.colorBalance(tmp, 0, 5, 3);
		imgAdj.vignette(tmp, 0.4);
		tmp.copyTo(img);
		cvt.release(tmp);
	}

	public void instaNashville(Mat img) {
		Mat tmp = cvt.createMat(img.size(), img.type());

		List<Mat> rgbChannels = cvt.getChannels(img);
		imgAdj.outLevels(rgbChannels.get(0), 80, 255);
		Core.merge(rgbChannels, tmp);
		cvt.release(rgbChannels);

		imgBlend.multiply(tmp, Color.decode("#f6ddad"), 0.33, null);
		imgAdj.brightnessContrast(tmp, 20, 0.9);
		imgAdj.hue(tmp, 8);
		imgAdj.colorBalance(tmp, 3, 0, -3);
		tmp.copyTo(img);
		cvt.release(tmp);
	}

	/**
	 * A very contrasty gray with a steel blue hue.
	 */
	public void steel(Mat img) {
		imgAdj.channelMixBw(img, 0.8, 0.8, -0.6);

		Mat imgGray = cvt.convertColorMode(img, Imgproc.COLOR_BGR2GRAY);
		// Shadow weight is (120² - g²)/120² clipped at 0: gray 0 gives 1, gray 60 gives 0.75, and
		// gray 120 and above give 0.
		Mat maskS = imgSeg.getShadowsMask(imgGray, 120);
		Mat maskHl = imgSeg.getHighlightsMask(imgGray, 180);
		cvt.release(imgGray);

		imgBlend.overlay(img, Color.decode("#1d36d0"), 0.8, maskS);
		imgBlend.overlay(img, Color.decode("#ffdb6e"), 0.7, maskHl);
		cvt.release(maskS);
		cvt.release(maskHl);

		imgAdj.vignette(img, 0.2);
	}

	/**
	 * Shadows in blue and highlights in orange.
	 */
	public void velvet(Mat img) {
		Mat imgGray = cvt.convertColorMode(img, Imgproc.COLOR_BGR2GRAY);
		// With both thresholds at 150 the masks never overlap: shadow weight falls from 1 at gray
		// 0 to 0 at 150, and highlight weight rises from 0 at 150 to 1 at 255.
		Mat maskS = imgSeg.getShadowsMask(imgGray, 150);
		Mat maskHl = imgSeg.getHighlightsMask(imgGray, 150);
		cvt.release(imgGray);

		imgBlend.overlay(img, Color.decode("#1d36d0"), 0.6, maskS);
		imgBlend.overlay(img, Color.decode("#ff8a00"), 0.6, maskHl);
		imgAdj.colorTemp(img, 2, 1);
		cvt.release(maskS);
		cvt.release(maskHl);
	}
}
