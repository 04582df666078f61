/*
 * Computes a color-burn blend for each RGB channel: one minus the inverted bottom divided by top,
 * clamped to 0..1.
 */
package org.op.opencv.effects;

import org.op.tools.numbers.MathTools;

class PixelBlendColorBurn implements IPixelBlend {
	@Override
	public void blendPixel(final float[] top, final float[] bottom, final float[] blend) {
		for (int j = 0; j < 3; ++j) {
			blend[j] = MathTools.clamp(1 - (1 - bottom[j]) / top[j], 0, 1);
		}
	}
}
