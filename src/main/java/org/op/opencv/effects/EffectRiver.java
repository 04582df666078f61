/*
 * Adjusts levels on the first channel only, merges the channels into a scratch Mat, tints and
 * grades that Mat, then copies it back into the input.
 */
package org.op.opencv.effects;

import java.awt.Color;
import java.util.List;

import org.op.tools.app.IContext;
import org.opencv.core.Core;
import org.opencv.core.Mat;

/**
 * River style blue filter.
 */
public class EffectRiver extends Effect {

	private static final Color COLOR = Color.decode("#0000BB");

	public EffectRiver(IContext ctx) {
		super(ctx);
	}

	@Override
	public void applyFilter(Mat img) {

		Mat tmp = cvt.createMat(img.size(), img.type());
		List<Mat> rgbChannels = cvt.getChannels(img);
		cvImgAdj.outLevels(rgbChannels.get(0), 60, 255);
		cvImgAdj.levels(rgbChannels.get(0), 10, 128, 255);

		Core.merge(rgbChannels, tmp);
		cvt.release(rgbChannels);

		cvImgBlend.hue(tmp, COLOR, 0.1, null);
		cvImgAdj.brightnessContrast(tmp, 0, 1.1);
		cvImgAdj.colorBalance(tmp, 0, 5, 3);
		cvImgAdj.vignette(tmp, 0.4);

		// The caller expects the result in img, so tmp must be copied back before it is released.
		tmp.copyTo(img);
		cvt.release(tmp);


	}


}
