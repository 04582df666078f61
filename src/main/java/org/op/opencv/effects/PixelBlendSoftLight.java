/*
 * Soft-light blend per RGB channel mixing top squared with top times bottom; a bottom of 0.5
 * returns top unchanged, e.g. 0.3 gives 0.3.
 */
package org.op.opencv.effects;

import org.op.tools.numbers.MathTools;

class PixelBlendSoftLight implements IPixelBlend {
	@Override
	public void blendPixel(final float[] top, final float[] bottom, final float[] blend) {
		for (int j = 0; j < 3; ++j) {
			blend[j] = MathTools.clamp((1 - 2 * bottom[j]) * top[j] * top[j] + 2 * bottom[j] * top[j], 0, 1);
		}
	}
}
