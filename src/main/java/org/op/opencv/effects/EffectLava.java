/*
 * Colormap effect that draws the colormap with id 11 over img in normal mode at factor 0.9, with
 * no flat color or mask.
 */
package org.op.opencv.effects;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;

public class EffectLava extends EffectOpenCvColorMap {

	public EffectLava(IContext ctx) {
		super(ctx);
	}

	@Override
	protected void apply(Mat img, Mat colorMap) {
		ib.normal(img, null, colorMap, .9f, null);
	}

	@Override
	protected int getColorMap() {
		return 11;
	}

}
