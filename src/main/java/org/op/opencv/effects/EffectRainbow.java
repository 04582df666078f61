/*
 * Rainbow color map replaces the image outright, then exposure is lowered by 1.
 */
package org.op.opencv.effects;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class EffectRainbow extends EffectOpenCvColorMap {

	public EffectRainbow(IContext ctx) {
		super(ctx);
	}

	@Override
	protected void apply(Mat img, Mat colorMap) {
		// Alpha 1 without a mask leaves no trace of the input pixels.
		ib.normal(img, null, colorMap, 1, null);
		new CvImageAdjustments(getContext()).exposure(img, -1);
	}

	@Override
	protected int getColorMap() {
		return Imgproc.COLORMAP_RAINBOW;
	}

}
