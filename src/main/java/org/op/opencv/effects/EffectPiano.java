/*
 * Black-and-white channel mix overlaid on a copy of the original at 0.4 strength.
 */
package org.op.opencv.effects;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;

/**
 * An ancient piano filter style.
 */
public class EffectPiano extends Effect {

	public EffectPiano(IContext ctx) {
		super(ctx);
	}

	@Override
	public void applyFilter(Mat img) {
		// Clone first, because the mix below changes img in place.
		Mat orig = cvt.clone(img);
		cvImgAdj.channelMixBw(img, -0.3, 1.7, -0.3);
		imgBlend.overlay(img, null, orig, 0.4f, null);
		cvt.release(orig);
	}

}
