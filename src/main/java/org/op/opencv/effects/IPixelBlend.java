package org.op.opencv.effects;

/**
 * Blend Pixels of 2 Mats according to their values.
 * Values will range from 0.0 to 1.0
 */
interface IPixelBlend {

	/**
	 * Each array holds three channel values in 0..1; the blended pixel is written into blendArr.
	 */
	void blendPixel(float[] img1Arr, float[] img2Arr, float[] blendArr);

}
