/*
 * Brightness and contrast, a 0.7-strength multiply with a fixed color, output levels 70 to 255,
 * color balance and a vignette, applied in place in that order.
 */
package org.op.opencv.effects;

import java.awt.Color;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;

/**
 * Summer look filter.
 */
public class EffectSummer extends Effect {

	private static final Color COLOR = Color.decode("#f4eabd");

	public EffectSummer(IContext ctx) {
		super(ctx);
	}

	@Override
	public void applyFilter(Mat img) {

		cvImgAdj.brightnessContrast(img, 20, 1.1);
		imgBlend.multiply(img, COLOR, null, 0.7f, null);
		cvImgAdj.outLevels(img, 70, 255);
		cvImgAdj.colorBalance(img, 2, 3, -1);
		cvImgAdj.vignette(img, 0.5);
	}

}
