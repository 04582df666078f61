/*
 * Soft-lights img with itself at factor 0.8, in place.
 */
package org.op.opencv.effects;

import org.op.tools.app.IContext;
import org.opencv.core.Mat;

public class EffectGlow extends Effect {

	public EffectGlow(IContext ctx) {
		super(ctx);
	}

	@Override
	public void applyFilter(Mat img) {
		imgBlend.softLight(img, null, img, .8f, null);
	}

}
