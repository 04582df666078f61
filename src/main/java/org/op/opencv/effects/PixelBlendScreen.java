/*
 * Screen blend per RGB channel: inverts both inputs, multiplies them and inverts back, so for
 * inputs in 0..1 the result is never darker than either input.
 */
package org.op.opencv.effects;

import org.op.tools.numbers.MathTools;

class PixelBlendScreen implements IPixelBlend {
	@Override
	public void blendPixel(final float[] top, final float[] bottom, final float[] blend) {
		for (int j = 0; j < 3; ++j) {
			blend[j] = MathTools.clamp(1 - (1 - top[j]) * (1 - bottom[j]), 0, 1);
		}
	}
}
