package org.op.opencv.effects;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;

/**
 * Black & White filter with High Contrast. Create an illusionary more contrast by adding vignette.
 */
public class EffectMono2 extends Effect {

	public EffectMono2(IContext ctx) {
		super(ctx);
	}

	@Override
	public void applyFilter(Mat img) {
		// The three mixer weights 0.3, -0.7 and 1.5 add up to 1.1.
		cvImgAdj.channelMixBw(img, 0.3, -0.7, 1.5);
		cvImgAdj.outLevels(img, 25, 255);
		// Vignette runs last, so it darkens the already leveled black and white image.
		cvImgAdj.vignette(img, 0.2);
	}

}
