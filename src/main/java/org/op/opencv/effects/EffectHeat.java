/*
 * Sets output levels on the red and blue planes separately, merges them into a scratch Mat,
 * applies exposure, hue, brightness and color-balance steps there, and copies the result back to
 * img.
 */
package org.op.opencv.effects;

import java.awt.Color;
import java.util.List;

import org.op.tools.app.IContext;
import org.opencv.core.Core;
import org.opencv.core.Mat;

public class EffectHeat extends Effect {

	private static final Color COLOR = Color.decode("#FF0000");

	public EffectHeat(IContext ctx) {
		super(ctx);
	}

	@Override
	public void applyFilter(Mat img) {
		Mat tmp = cvt.createMat(img.size(), img.type());

		List<Mat> rgbChannels = cvt.getChannels(img);
		cvImgAdj.outLevels(rgbChannels.get(2), 90, 255);
		cvImgAdj.outLevels(rgbChannels.get(0), 45, 255);
		Core.merge(rgbChannels, tmp);
		cvt.release(rgbChannels);

		cvImgAdj.exposure(tmp, -0.25);
		cvImgBlend.hue(tmp, COLOR, .4, null);
		cvImgAdj.brightnessContrast(tmp, 15, 1.1);
		cvImgAdj.colorBalance(tmp, 10, 0, -10);
		// Until this copy img still holds the unfiltered pixels; the filter reaches the caller
		// only here.
		tmp.copyTo(img);
		cvt.release(tmp);
	}

}
