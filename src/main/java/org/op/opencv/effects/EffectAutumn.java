/*
 * Colormap effect that multiplies img by OpenCV's autumn colormap Mat at factor 0.5, with no flat
 * color or mask.
 */
package org.op.opencv.effects;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class EffectAutumn extends EffectOpenCvColorMap {

	public EffectAutumn(IContext ctx) {
		super(ctx);
	}

	@Override
	protected void apply(Mat img, Mat colorMap) {
		ib.multiply(img, null, colorMap, .5f, null);
	}

	@Override
	protected int getColorMap() {
		return Imgproc.COLORMAP_AUTUMN;
	}

}
