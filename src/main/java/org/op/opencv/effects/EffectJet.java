/*
 * Colormap effect that soft-lights OpenCV's jet colormap Mat over img at factor 1, with no flat
 * color or mask.
 */
package org.op.opencv.effects;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class EffectJet extends EffectOpenCvColorMap {

	public EffectJet(IContext ctx) {
		super(ctx);
	}

	@Override
	protected void apply(Mat img, Mat colorMap) {
		ib.softLight(img, null, colorMap, 1f, null);
	}

	@Override
	protected int getColorMap() {
		return Imgproc.COLORMAP_JET;
	}

}
