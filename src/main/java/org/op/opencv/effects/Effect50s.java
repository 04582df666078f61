/*
 * Colormap effect that multiplies img by the supplied pink colormap Mat at factor 1, with no flat
 * color or mask.
 */
package org.op.opencv.effects;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Effect50s extends EffectOpenCvColorMap {

	public Effect50s(IContext ctx) {
		super(ctx);
	}

	@Override
	protected void apply(Mat img, Mat colorMap) {
		ib.multiply(img, null, colorMap, 1f, null);
	}

	@Override
	protected int getColorMap() {
		return Imgproc.COLORMAP_PINK;
	}

}
