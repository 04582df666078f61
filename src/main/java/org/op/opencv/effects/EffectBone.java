/*
 * Colormap effect that multiplies img by the colormap with id 1 at factor 0.75, with no flat color
 * or mask.
 */
package org.op.opencv.effects;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;

public class EffectBone extends EffectOpenCvColorMap {

	public EffectBone(IContext ctx) {
		super(ctx);
	}

	@Override
	protected void apply(Mat img, Mat colorMap) {
		ib.multiply(img, null, colorMap, .75f, null);
	}

	@Override
	protected int getColorMap() {
		return 1;
	}

}
