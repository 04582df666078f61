/*
 * Winter color map screen-blended over the image at 0.75 strength.
 */
package org.op.opencv.effects;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Winter style OpenCv color map filter.
 */
public class EffectWinter extends EffectOpenCvColorMap {

	public EffectWinter(IContext ctx) {
		super(ctx);
	}

	@Override
	protected void apply(Mat img, Mat colorMap) {
		// Alpha 0.75 keeps a quarter of each original pixel in the output.
		ib.screen(img, null, colorMap, 0.75f, null);
	}

	@Override
	protected int getColorMap() {
		return Imgproc.COLORMAP_WINTER;
	}

}
