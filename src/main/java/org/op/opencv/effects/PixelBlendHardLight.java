/*
 * Hard light is overlay with the layers swapped, so bottom decides which overlay branch applies.
 */
package org.op.opencv.effects;

class PixelBlendHardLight implements IPixelBlend {
	@Override
	public void blendPixel(final float[] top, final float[] bottom, final float[] blend) {
		new PixelBlendOverlay().blendPixel(bottom, top, blend);
	}
}
