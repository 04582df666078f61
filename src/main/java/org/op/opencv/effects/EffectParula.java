/*
 * Parula color map screen-blended onto the image at half strength.
 */
package org.op.opencv.effects;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Parula filter effect.
 */
public class EffectParula extends EffectOpenCvColorMap {

	public EffectParula(IContext ctx) {
		super(ctx);
	}

	@Override
	protected void apply(Mat img, Mat colorMap) {
		// Alpha 0.5: each output channel is half original, half screen result.
		ib.screen(img, null, colorMap, 0.5f, null);
	}

	@Override
	protected int getColorMap() {
		return Imgproc.COLORMAP_PARULA;
	}

}
