/*
 * Contrast and levels, a half-strength multiply with a fixed color, another levels pass, then a
 * vignette and lower saturation.
 */
package org.op.opencv.effects;

import java.awt.Color;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;

/**
 * Sandblasted style filter.
 */
public class EffectSandblasted extends Effect {

	private static final Color COLOR = Color.decode("#eddd9e");

	public EffectSandblasted(IContext ctx) {
		super(ctx);
	}

	@Override
	public void applyFilter(Mat img) {
		cvImgAdj.brightnessContrast(img, 5, 1.25);
		cvImgAdj.levels(img, 7, 110, 250);
		imgBlend.multiply(img, COLOR, null, 0.5f, null);
		// Runs on the multiplied result, so it must stay after the multiply.
		cvImgAdj.levels(img, 10, 150, 255);
		cvImgAdj.vignette(img, 0.5);
		cvImgAdj.saturation(img, -8);
	}

}
