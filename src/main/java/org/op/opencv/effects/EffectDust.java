/*
 * Sets output levels on the blue plane alone, merges the planes into a scratch Mat, then runs a
 * multiply blend and brightness, hue and color-balance adjustments on that Mat before copying it
 * back to img.
 */
package org.op.opencv.effects;

import java.awt.Color;
import java.util.List;

import org.op.tools.app.IContext;
import org.opencv.core.Core;
import org.opencv.core.Mat;

public class EffectDust extends Effect {

	private static final Color COLOR = Color.decode("#f6ddad");

	public EffectDust(IContext ctx) {
		super(ctx);
	}

	@Override
	public void applyFilter(Mat img) {
		Mat tmp = cvt.createMat(img.size(), img.type());

		List<Mat> rgbChannels = cvt.getChannels(img);
		cvImgAdj.outLevels(rgbChannels.get(0), 80, 255);
		Core.merge(rgbChannels, tmp);
		cvt.release(rgbChannels);

		imgBlend.multiply(tmp, COLOR, null, .33f, null);
		cvImgAdj.brightnessContrast(tmp, 20, 0.9);
		cvImgAdj.hue(tmp, 8);
		cvImgAdj.colorBalance(tmp, 3, 0, -3);
		tmp.copyTo(img);
		cvt.release(tmp);
	}

}
