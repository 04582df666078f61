/*
 * Colormap effect that overlays OpenCV's spring colormap Mat on img at factor 0.5, with no flat
 * color or mask.
 */
package org.op.opencv.effects;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class EffectBlossom extends EffectOpenCvColorMap {

	public EffectBlossom(IContext ctx) {
		super(ctx);
	}

	@Override
	protected void apply(Mat img, Mat colorMap) {
		ib.overlay(img, null, colorMap, .5f, null);
	}

	@Override
	protected int getColorMap() {
		return Imgproc.COLORMAP_SPRING;
	}

}
