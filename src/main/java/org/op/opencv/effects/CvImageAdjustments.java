/*
 * Applies in-place tone and colour adjustments to OpenCV BGR images: brightness and contrast,
 * monochrome channel mixing, per-channel balance, Lab temperature and tint, gamma-style exposure,
 * HSV hue and saturation shifts, per-channel levels, output clamping and a vignette. Each public
 * method writes its result back into the caller's Mat and releases the temporary Mats it creates.
 * The vignette image is loaded once for the class from a bundled resource. Each instance caches a
 * float copy of it resized to the last requested size, built in a synchronized method so calls on
 * one instance don't rebuild it at the same time.
 */
package org.op.opencv.effects;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvContextOwner;
import org.op.opencv.CvTools;
import org.op.tools.app.ContextFactory;
import org.op.tools.app.IContext;
import org.op.tools.misc.ResourceLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CvImageAdjustments extends CvContextOwner {

	/**
	 * Filled once by the static block; afterwards it is only passed to the resize in
	 * getResizedVignette.
	 */
	private static final Mat VIGNETTE_8UC3;

	static {
		InputStream is = CvImageAdjustments.class.getResourceAsStream("/org/op/opencv/res/vignette.jpg");
		BufferedImage im = new ResourceLoader(ContextFactory.getRoot()).getImage(is);
		VIGNETTE_8UC3 = CvTools.getInstance(ContextFactory.getRoot()).getMat(im);
	}

	/**
	 * Cached vignette at the last requested size, held as float scaled to 0..1 so it can multiply
	 * pixel values directly.
	 */
	private Mat vignetteResizef32 = null;

	CvImageTools cvit = new CvImageTools(getContext());

	public CvImageAdjustments(IContext ctx) {
		super(ctx);
	}


	/**
	 * Computes img*contrastBias + brightnessGain in two steps on the Mat's own type; on 8-bit
	 * images each step saturates, so a pixel of 200 with contrast 1.5 is already 255 before the
	 * gain is added.
	 */
	public void brightnessContrast(Mat img, int brightnessGain, double contrastBias) {
		Core.multiply(img, new Scalar(contrastBias, contrastBias, contrastBias), img);
		Core.add(img, new Scalar(brightnessGain, brightnessGain, brightnessGain), img);
	}


	/**
	 * 
	 * @param img
	 * @param redMult
	 * @param greenMult
	 * @param blueMult
	 */
	public void channelMixBw(Mat img, double redMult, double greenMult, double blueMult) {
		// Working in float keeps the weighted channels from clipping before they are summed; only
		// the final 8-bit conversion clips. With mults r=0.1, g=0.6, b=0.3 and a pixel of B=100,
		// G=200, R=50, the grey value is 30+120+5=155. Index 0 is blue because OpenCV stores BGR.
		img.convertTo(img, CvType.CV_32FC3);
		List<Mat> channels = cvt.getChannels(img);
		Core.multiply(channels.get(0), new Scalar(blueMult), channels.get(0));
		Core.multiply(channels.get(1), new Scalar(greenMult), channels.get(1));
		Core.multiply(channels.get(2), new Scalar(redMult), channels.get(2));
		Core.add(channels.get(0), channels.get(1), channels.get(0));
		Core.add(channels.get(0), channels.get(2), channels.get(0));
		cvit.tripleChannel(channels.get(0));
		channels.get(0).copyTo(img);
		cvt.release(channels);
		img.convertTo(img, CvType.CV_8UC3);
	}


	/**
	 * 
	 * (delta R, delta G, delta B)
	 * 
	 * @param img
	 * @param r
	 * @param g
	 * @param b
	 */
	public void colorBalance(Mat img, int r, int g, int b) {
		// Each channel gets its own delta minus the other two, so raising one colour also lowers
		// the others: r=10, g=0, b=0 gives R+10, G-10, B-10, while r=g=b=5 gives -5 to every
		// channel.
		int[] rgbAdjust = new int[3];
		rgbAdjust[2] = r - b - g;// +R -G -B
		rgbAdjust[1] = g - b - r;// +G -B -R
		rgbAdjust[0] = b - r - g;// +B -R -G
		List<Mat> rgbChans = cvt.getChannels(img);
		for (int i = 0; i < 3; i++) {
			// On 8-bit channels the addition saturates at 0 and 255.
			Core.add(rgbChans.get(i), new Scalar(rgbAdjust[i]), rgbChans.get(i));
		}
		Core.merge(rgbChans, img);
		cvt.release(rgbChans);
	}


	/**
	 * 
	 * Shifts the a channel (tint) and the b channel (temperature) in Lab space.
	 * 
	 * @param bgrMat
	 * @param temp
	 * @param tint
	 */
	public void colorTemp(Mat bgrMat, int temp, int tint) {
		// Lab lets temperature and tint move colour while leaving the L channel alone; positive
		// temp pushes b toward yellow and positive tint pushes a toward red-magenta.
		Mat labMat = cvt.convertColorMode(bgrMat, Imgproc.COLOR_BGR2Lab);
		List<Mat> labChan = new ArrayList<Mat>();
		Core.split(labMat, labChan);
		if (0 != tint) {
			Mat labchan1 = labChan.get(1);
			Core.add(labchan1, new Scalar(tint), labchan1);
		}
		if (0 != temp) {
			Mat labchan2 = labChan.get(2);
			Core.add(labchan2, new Scalar(temp), labchan2);
		}
		Core.merge(labChan, labMat);
		Mat lab2Bgr = cvt.convertColorMode(labMat, Imgproc.COLOR_Lab2BGR);
		// Copying into bgrMat keeps the caller's Mat object in use, and the temporaries are
		// released only after the copy.
		lab2Bgr.copyTo(bgrMat);
		cvt.release(labChan);
		cvt.release(labMat);
		cvt.release(lab2Bgr);
	}


	/**
	 * 
	 * @param mat
	 * @param exposure
	 */
	public void exposure(Mat mat, double exposure) {
		// An exposure of zero would give exponent 1, so the float round trip is skipped.
		if (exposure == 0) {
			return;
		}
		Mat matFloat = cvt.createMat(mat.rows(), mat.cols(), CvType.CV_32FC3);
		mat.convertTo(matFloat, CvType.CV_32FC3);
		Scalar scalar255 = new Scalar(255, 255, 255);
		// Scaling to 0..1 makes pow a gamma curve that keeps black and white fixed; exposure 1
		// gives exponent 0.8, so mid grey 128 becomes 0.502^0.8 ≈ 0.576, or 147.
		Core.divide(matFloat, scalar255, matFloat);
		double pow = getExposurePow(exposure);
		Core.pow(matFloat, pow, matFloat);
		Core.multiply(matFloat, scalar255, matFloat);
		matFloat.convertTo(mat, CvType.CV_8UC3);
		cvt.release(matFloat);
	}


	/**
	 * Negative exposure raises the exponent above 1 and darkens (-1 gives 1.5); positive lowers it
	 * and brightens (1 gives 0.8), reaching 0 at exposure 5.
	 */
	private double getExposurePow(double exposure) {
		if (exposure < 0) {
			return (1. - 0.5 * exposure);
		} else if (exposure > 0) {
			return (1. - exposure * 0.2);
		} else {
			return 1;
		}
	}


	/**
	 * The cache is rebuilt only when it is empty or its integer height or width differs from s. An
	 * exception is logged and the previously cached Mat, possibly null, is returned.
	 */
	private synchronized Mat getResizedVignette(Size s) {
		try {
			if (vignetteResizef32 == null || !vignetteResizef32.size().equals(s)) {
				boolean doResize = false;
				if (vignetteResizef32 == null) {
					doResize = true;
				} else if (vignetteResizef32 != null) {
					if ((int) vignetteResizef32.size().height != (int) s.height || (int) vignetteResizef32.size().width != (int) s.width) {
						doResize = true;
					}
				}
				if (doResize) {
					vignetteResizef32 = cvt.resize(VIGNETTE_8UC3, s);
					vignetteResizef32.convertTo(vignetteResizef32, CvType.CV_32FC3);
					Core.divide(vignetteResizef32, new Scalar(255, 255, 255), vignetteResizef32);
				}
			}
		} catch (Exception ex) {
			log(ex);
		}
		return vignetteResizef32;
	}


	/**
	 * With 8-bit images OpenCV stores H as 0..179, so a hue of 30 turns colours by about 60
	 * degrees.
	 */
	public void hue(Mat img, int hue) {
		Mat hsvMat = cvt.convertColorMode(img, Imgproc.COLOR_BGR2HSV);
		List<Mat> hsvChannels = cvt.getChannels(hsvMat);
		Core.add(hsvChannels.get(0), new Scalar(hue), hsvChannels.get(0));
		cvt.release(hsvMat);

		Core.merge(hsvChannels, hsvMat);
		cvt.release(hsvChannels);
		Mat dstMat = cvt.convertColorMode(hsvMat, Imgproc.COLOR_HSV2BGR);
		cvt.release(hsvMat);
		dstMat.copyTo(img);
		cvt.release(dstMat);
	}


	/**
	 * 
	 * @param m
	 * @param lo
	 *            (0-255 : dark)
	 * @param mid
	 *            (0-1 exclusive : dark)
	 * @param hi
	 *            (0-255 : light)
	 */
	public void levels(Mat m, float lo, float mid, float hi) {
		// Levels are adjusted on each channel independently with the same lo, mid and hi before
		// merging.
		HistogramStretchComp hsjc = new HistogramStretchComp();
		List<Mat> channels = cvt.getChannels(m);
		for (Mat channel : channels) {
			hsjc.adjustLevels(channel, lo, mid, hi);
		}
		Core.merge(channels, m);
		cvt.release(channels);
	}


	/**
	 * Max raises values below min, then min caps values above max; if min exceeds max, every pixel
	 * ends at max.
	 */
	public void outLevels(Mat img, int min, int max) {
		Core.max(img, new Scalar(min, min, min), img);
		Core.min(img, new Scalar(max, max, max), img);
	}


	/**
	 * Adds to the S channel, so negative values desaturate; 8-bit values saturate at 0 and 255.
	 */
	public void saturation(Mat img, int sat) {
		Mat hsvMat = cvt.convertColorMode(img, Imgproc.COLOR_BGR2HSV);
		List<Mat> hsvChannels = cvt.getChannels(hsvMat);
		Core.add(hsvChannels.get(1), new Scalar(sat), hsvChannels.get(1));
		cvt.release(hsvMat);
		Core.merge(hsvChannels, hsvMat);
		cvt.release(hsvChannels);
		Mat dstMat = cvt.convertColorMode(hsvMat, Imgproc.COLOR_HSV2BGR);
		cvt.release(hsvMat);
		dstMat.copyTo(img);
		cvt.release(dstMat);
	}


	/**
	 * 
	 * @param img
	 * @param alpha
	 */
	@SuppressWarnings("deprecation")
	public void vignette(Mat img, double alpha) {
		vignette(img, alpha, img.size());
	}


	@SuppressWarnings("deprecation")
	public void vignette(Mat img, double alpha, Size s) {
		if (s == null || s.area() < 1) {
			return;
		}
		Mat resizeVig = getResizedVignette(s);
		int rr = resizeVig.rows();
		int rc = resizeVig.cols();
		// A larger vignette is cropped around its centre: 110 rows over a 100-row image gives rdif
		// 10 and keeps rows 5 to 104.
		if (rr > img.rows() || rc > img.cols()) {
			// center and crop to img size
			int rdif = Math.max(0, rr - img.rows());
			int cdif = Math.max(0, rc - img.cols());
			int rstart = rdif / 2;
			int cstart = cdif / 2;
			resizeVig = resizeVig.submat(rstart, img.rows() + rstart, cstart, img.cols()
							+ cstart);
		}
		Mat mulMat = cvt.createMat(img.size(), CvType.CV_32FC3);
		// Multiplies each 8-bit pixel by its 0..1 vignette factor, so 200 under a factor of 0.5
		// becomes 100.
		Core.multiply(img, resizeVig, mulMat, 1, CvType.CV_8UC3);
		// The darkened copy is combined with img by cvit.addWeighted using alpha and no mask.
		cvit.addWeighted(img, mulMat, alpha, null);

		cvt.release(mulMat);
	}
}
