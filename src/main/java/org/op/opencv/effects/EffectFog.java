/*
 * Runs contrast, hue, level, saturation, vignette and color steps on img, then soft-lights a
 * blurred copy of the unedited image over the result at factor 0.4.
 */
package org.op.opencv.effects;

import java.awt.Color;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;

public class EffectFog extends Effect {

	private static final Color COLOR2 = Color.decode("#b4cad4");
	private static final Color COLOR1 = Color.decode("#3886a7");

	public EffectFog(IContext ctx) {
		super(ctx);
	}

	@Override
	public void applyFilter(Mat img) {
		// Copied and blurred before any edit, so the softening layer keeps the original tones; it
		// is released after the final blend.
		Mat blurred = cvt.clone(img);
		blur(blurred);

		cvImgAdj.brightnessContrast(img, 0, 1.2);
		cvImgBlend.hue(img, COLOR1, .4, null);
		cvImgAdj.outLevels(img, 25, 220);
		cvImgAdj.saturation(img, -10);
		cvImgAdj.vignette(img, 0.3);
		imgBlend.normal(img, COLOR2, null, .3f, null);
		cvImgAdj.brightnessContrast(img, 0, 1.05);

		// Soften the result with the blurred copy of the original
		imgBlend.softLight(img, null, blurred, .4f, null);
		cvt.release(blurred);
	}
}
