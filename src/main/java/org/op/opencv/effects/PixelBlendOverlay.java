/*
 * Overlay blend: multiplies dark pixels and screens light ones, then clamps each RGB channel to
 * 0..1.
 */
package org.op.opencv.effects;

import org.op.tools.numbers.MathTools;

class PixelBlendOverlay implements IPixelBlend {
	@Override
	public void blendPixel(final float[] top, final float[] bottom, final float[] blend) {
		// The branch is chosen once for the whole pixel from top's mean brightness, e.g. top (0.2,
		// 0.3, 0.4) sums to 0.9 and so multiplies.
		if (top[0] + top[1] + top[2] < 1.5f) {
			for (int j = 0; j < 3; ++j) {
				blend[j] = MathTools.clamp(2 * top[j] * bottom[j], 0, 1);
			}
		}
		else {
			for (int j = 0; j < 3; ++j) {
				blend[j] = MathTools.clamp(1 - 2 * (1 - top[j]) * (1 - bottom[j]), 0, 1);
			}
		}
	}
}
