/*
 * Copies bottom's first three channels into blend and does not read top.
 */
package org.op.opencv.effects;

class PixelBlendNormal implements IPixelBlend {
	@Override
	public void blendPixel(final float[] top, final float[] bottom, final float[] blend) {
		for (int j = 0; j < 3; ++j) {
			blend[j] = bottom[j];
		}
	}
}
