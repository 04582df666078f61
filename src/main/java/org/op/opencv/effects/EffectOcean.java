/*
 * Ocean color map: the mapped image replaces the input, then exposure is raised by 3.
 */
package org.op.opencv.effects;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Ocean filter effect.
 */
public class EffectOcean extends EffectOpenCvColorMap {

	public EffectOcean(IContext ctx) {
		super(ctx);
	}

	@Override
	protected void apply(Mat img, Mat colorMap) {
		// Alpha 1 and no mask give the blend result full weight.
		ib.normal(img, null, colorMap, 1, null);
		CvImageAdjustments iac = new CvImageAdjustments(getContext());
		iac.exposure(img, 3);
	}

	@Override
	protected int getColorMap() {
		return Imgproc.COLORMAP_OCEAN;
	}

}
