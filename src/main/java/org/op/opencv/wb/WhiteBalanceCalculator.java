/*
 * Estimates an automatic white-balance correction for an image as a temperature shift and a tint
 * shift. calcAutoWhiteBalance first builds a gray-world corrected copy with
 * getAutoWhiteBalancedMat, then measures Lab channel means of the original and the copy with
 * getLabChannelMeans and reports how far the b and a means moved. Every temporary Mat is handed
 * back through the inherited cvt helper once its means are read.
 */
package org.op.opencv.wb;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class WhiteBalanceCalculator extends CvContextOwner {

	public WhiteBalanceCalculator(IContext ctx) {
		super(ctx);
	}

	/**
	 * return int[] { tempshift, tintshift }
	 */
	public int[] calcAutoWhiteBalance(Mat rgbImage)
	{
		try {
			Mat rgbImageAdjusted = getAutoWhiteBalancedMat(rgbImage);
	
			double[] means = getLabChannelMeans(rgbImage);
			double[] meansAdj = getLabChannelMeans(rgbImageAdjusted);

			cvt.release(rgbImageAdjusted);
			// Lab channel 2 is b (blue–yellow) and channel 1 is a (green–magenta); the int cast
			// truncates toward zero, so a shift of 3.7 becomes 3 and -0.9 becomes 0.
			return new int[] { (int) (meansAdj[2] - means[2]), (int) (meansAdj[1] - means[1]) };
		} catch (Exception ex) {
			log(ex);
			// Any failure yields zero shifts, meaning no correction is applied.
			return new int[] { 0, 0 };
		}
	}
	
	private Mat getAutoWhiteBalancedMat(Mat rgbImage)
	{
		Mat grayImage = cvt.convertColorMode(rgbImage, Imgproc.COLOR_BGR2GRAY);
		double meanGray = Core.mean(grayImage).val[0];
		
		List<Mat> channels = new ArrayList<Mat>();
		Core.split(rgbImage, channels);
		for (int i = 0; i < 3; i++) {
			double meanChannel = Core.mean(channels.get(i)).val[0];
			// Each channel's gain is meanGray / meanChannel, e.g. gray mean 100 and channel mean
			// 80 give a gain of 1.25, pulling that channel's mean up to 100.
			Core.multiply(channels.get(i), new Scalar(meanGray / meanChannel), channels.get(i));
		}

		Mat rgbImageAdjusted = cvt.createMat();
		Core.merge(channels, rgbImageAdjusted);

		cvt.release(grayImage);
		cvt.release(channels);
		return rgbImageAdjusted;
	}

	private double[] getLabChannelMeans(Mat rgbImage)
	{
		Mat labImage = cvt.convertColorMode(rgbImage, Imgproc.COLOR_BGR2Lab);

		List<Mat> channelsLab = new ArrayList<Mat>();
		Core.split(labImage, channelsLab);

		double[] means = new double[3];
		for (int i = 0; i < 3; i++) {
			means[i] = Core.mean(channelsLab.get(i)).val[0];
			cvt.release(channelsLab.get(i));
		}

		cvt.release(labImage);
		cvt.release(channelsLab);

		return means;
	}
}
