/*
 * Multiplies top and bottom per RGB channel; inputs in 0..1 stay within 0..1 without clamping.
 */
package org.op.opencv.effects;

class PixelBlendMultiply implements IPixelBlend {
	@Override
	public void blendPixel(final float[] top, final float[] bottom, final float[] blend) {
		for (int j = 0; j < 3; ++j) {
			blend[j] = (top[j] * bottom[j]);
		}
	}
}
